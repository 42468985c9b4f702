/*
 * Gives every caller one Preferences DataStore named p2p_iptv_prefs through a Context extension
 * delegate.
 */
package settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate stays top-level so that only one DataStore is ever created for this file in the
 * process.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "p2p_iptv_prefs")

/**
 * Single provider for the `p2p_iptv_prefs` [Preferences] store.
 */
object PrefsStore {
    fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
}
