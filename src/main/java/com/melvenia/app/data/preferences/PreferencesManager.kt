/*
 * Persists the app's user data in one shared DataStore: the saved-login history, channel, movie
 * and series favorites, recent channels, per-profile parental control, player renderer choices,
 * the cached update check and the last session's username. Every list and map is kept as a Gson
 * JSON string under a single string key, and it is decoded again on each read. When a stored value
 * cannot be parsed, reads fall back to an empty value instead of throwing. Each change runs as a
 * read-modify-write inside one DataStore edit, so the decode and the rewrite see the same
 * snapshot. The renderer and parental save methods copy their values into AppSettings only after
 * the edit has finished.
 */
package com.melvenia.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.SavedUser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import settings.PrefsStore

class PreferencesManager(private val context: Context) {

    // The one DataStore of the app, from settings/PrefsStore.kt.
    private val Context.dataStore get() = PrefsStore.getDataStore(this)

    /**
     * One Gson instance is shared by every encode and decode here, so all lists use the same JSON
     * format.
     */
    private val gson = Gson()

    // ── Usuarios guardados (historial) ────────────────────────────────────────

    val savedUsersFlow: Flow<List<SavedUser>> = context.dataStore.data.map { prefs: Preferences ->
        val json = prefs[SAVED_USERS_KEY] ?: return@map emptyList()
        // If the JSON is malformed, this gives an empty list, so the flow keeps emitting instead
        // of failing its collectors.
        runCatching { gson.fromJson(json, Array<SavedUser>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    /**
     * Puts the user at the front of the history. An earlier entry with the same URL and username
     * is replaced, not duplicated. For example, [A(u1,x), B] plus a new A'(u1,x) becomes [A', B].
     */
    suspend fun saveUser(user: SavedUser) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val current = getSavedUsersNow(prefs).toMutableList()
            // Eliminar duplicado (misma URL + usuario) y poner el nuevo al frente.
            current.removeAll { u -> u.url == user.url && u.username == user.username }
            current.add(0, user)
            // The whole list is written back as one JSON string, because nothing is stored per
            // entry.
            prefs[SAVED_USERS_KEY] = gson.toJson(current)
        }
    }

    suspend fun deleteUser(user: SavedUser) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val current = getSavedUsersNow(prefs).toMutableList()
            // Removes every entry whose URL and username match. Other fields do not matter, and
            // with no match the list is written back unchanged.
            current.removeAll { u -> u.url == user.url && u.username == user.username }
            prefs[SAVED_USERS_KEY] = gson.toJson(current)
        }
    }

    /** Cargar los renderers guardados en [settings]. */
    suspend fun loadSettingsInto(settings: AppSettings) {
        // first() takes one snapshot of the store and does not keep observing, so later changes do
        // not reach settings.
        val prefs: Preferences = context.dataStore.data.first()
        // A key that was never saved falls back to RENDERER_DEFAULT, and each of the three is
        // handled on its own.
        settings.playerRendererChannels = prefs[RENDERER_CHANNELS_KEY] ?: AppSettings.RENDERER_DEFAULT
        settings.playerRendererMovies = prefs[RENDERER_MOVIES_KEY] ?: AppSettings.RENDERER_DEFAULT
        settings.playerRendererSeries = prefs[RENDERER_SERIES_KEY] ?: AppSettings.RENDERER_DEFAULT
    }

    /** Guardar los renderers y actualizar AppSettings. */
    suspend fun saveSettings(
        rendererChannels: String,
        rendererMovies: String,
        rendererSeries: String,
    ) {
        context.dataStore.edit { prefs: MutablePreferences ->
            prefs[RENDERER_CHANNELS_KEY] = rendererChannels
            prefs[RENDERER_MOVIES_KEY] = rendererMovies
            prefs[RENDERER_SERIES_KEY] = rendererSeries
        }
        // AppSettings is set only after the edit finishes, so if the write throws, the in-memory
        // values stay as they were.
        AppSettings.playerRendererChannels = rendererChannels
        AppSettings.playerRendererMovies = rendererMovies
        AppSettings.playerRendererSeries = rendererSeries
    }

    /** Datos cacheados del último chequeo de actualización. */
    data class ComprobacionGuardada(
        val cuando: Long,
        val version: String,
        val url: String,
        val minima: String,
    )

    suspend fun comprobacionDeActualizacion(): ComprobacionGuardada {
        /**
         * Missing keys give 0L and empty strings, so before any check has been saved, cuando is 0.
         */
        val prefs: Preferences = context.dataStore.data.first()
        return ComprobacionGuardada(
            cuando = prefs[UPDATE_CHECKED_AT_KEY] ?: 0L,
            version = prefs[UPDATE_VERSION_KEY] ?: "",
            url = prefs[UPDATE_URL_KEY] ?: "",
            minima = prefs[UPDATE_MINIMA_KEY] ?: "",
        )
    }

    /**
     * Cachea el último chequeo de actualización con la hora actual.
     * [minima] solo se escribe si no es null.
     */
    suspend fun guardarComprobacionDeActualizacion(version: String, url: String, minima: String? = null) {
        context.dataStore.edit { prefs: MutablePreferences ->
            prefs[UPDATE_CHECKED_AT_KEY] = System.currentTimeMillis()
            prefs[UPDATE_VERSION_KEY] = version
            prefs[UPDATE_URL_KEY] = url
            // A null minima leaves any earlier stored value in place instead of clearing it.
            if (minima != null) prefs[UPDATE_MINIMA_KEY] = minima
        }
    }

    // ── Favoritos de canales en vivo (IDs) ────────────────────────────────────

    val favoritesFlow: Flow<List<Int>> = context.dataStore.data.map { prefs: Preferences ->
        val json = prefs[FAVORITES_KEY] ?: return@map emptyList()
        runCatching { gson.fromJson(json, Array<Int>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    suspend fun toggleFavorite(streamId: Int) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val json = prefs[FAVORITES_KEY] ?: "[]"
            // A missing key defaults to "[]", and malformed JSON falls back to a new empty list,
            // so a toggle always starts from a usable list.
            val current = runCatching { gson.fromJson(json, Array<Int>::class.java).toMutableList() }
                .getOrDefault(mutableListOf())
            // An ID already in the list is removed. Otherwise it is put at the front. For example,
            // [5,3] toggled with 3 gives [5], and toggled with 7 gives [7,5,3].
            if (streamId in current) current.remove(streamId) else current.add(0, streamId)
            prefs[FAVORITES_KEY] = gson.toJson(current)
        }
    }

    // ── Favoritos de películas (IDs) ──────────────────────────────────────────

    val vodFavoritesFlow: Flow<List<Int>> = context.dataStore.data.map { prefs: Preferences ->
        val json = prefs[VOD_FAVORITES_KEY] ?: return@map emptyList()
        runCatching { gson.fromJson(json, Array<Int>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    suspend fun toggleVodFavorite(streamId: Int) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val json = prefs[VOD_FAVORITES_KEY] ?: "[]"
            // Same toggle rule as the channel favorites, but under its own key, so movie and
            // channel IDs never mix.
            val current = runCatching { gson.fromJson(json, Array<Int>::class.java).toMutableList() }
                .getOrDefault(mutableListOf())
            if (streamId in current) current.remove(streamId) else current.add(0, streamId)
            prefs[VOD_FAVORITES_KEY] = gson.toJson(current)
        }
    }

    // ── Favoritos de series (IDs de serie) ────────────────────────────────────

    val seriesFavoritesFlow: Flow<List<Int>> = context.dataStore.data.map { prefs: Preferences ->
        val json = prefs[SERIES_FAVORITES_KEY] ?: return@map emptyList()
        runCatching { gson.fromJson(json, Array<Int>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    suspend fun toggleSeriesFavorite(seriesId: Int) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val json = prefs[SERIES_FAVORITES_KEY] ?: "[]"
            // Same toggle rule again, keyed by series ID under the series favorites key.
            val current = runCatching { gson.fromJson(json, Array<Int>::class.java).toMutableList() }
                .getOrDefault(mutableListOf())
            if (seriesId in current) current.remove(seriesId) else current.add(0, seriesId)
            prefs[SERIES_FAVORITES_KEY] = gson.toJson(current)
        }
    }

    // ── Recientes (IDs de canales) ────────────────────────────────────────────

    val recentsFlow: Flow<List<Int>> = context.dataStore.data.map { prefs: Preferences ->
        val json = prefs[RECENTS_KEY] ?: return@map emptyList()
        runCatching { gson.fromJson(json, Array<Int>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    suspend fun addToRecents(streamId: Int) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val json = prefs[RECENTS_KEY] ?: "[]"
            val current = runCatching { gson.fromJson(json, Array<Int>::class.java).toMutableList() }
                .getOrDefault(mutableListOf())
            // Removing the ID first, then putting it at the front, moves an existing ID instead of
            // duplicating it. For example, [1,2,3] with 3 becomes [3,1,2].
            current.remove(streamId)          // quitar si ya existía
            current.add(0, streamId)          // poner al frente
            // This trims the list in place to MAX_RECENTS. With ten IDs [1..10], adding 11 gives
            // [11,1..9], and the oldest one drops off.
            if (current.size > MAX_RECENTS) current.subList(MAX_RECENTS, current.size).clear()
            prefs[RECENTS_KEY] = gson.toJson(current)
        }
    }

    // ── Control parental ──────────────────────────────────────────────────────

    private val CLAVE_ACTIVO = "activo"
    /**
     * These are the field names inside each profile's JSON object. aJson writes them and
     * mapaParental reads them, so the two must match.
     */
    private val CLAVE_PIN    = "pin"

    /** Ajustes del control parental guardados para un PERFIL (usuario). */
    private data class AjusteParental(
        val activo: Boolean = false,
        val pin: String = "",
    )

    /** Carga los ajustes parentales del perfil [usuario] y los fija en [settings]. */
    suspend fun cargarParentalDe(usuario: String, settings: AppSettings) {
        val prefs: Preferences = context.dataStore.data.first()
        val porUsuario = mapaParental(prefs)
        // Si este perfil ya tiene su entrada, se usa. Si todavía no hay ninguna entrada por perfil,
        // se siembra desde las claves legacy globales (migración) para no perder el PIN existente.
        // En otro caso, parental desactivado y sin PIN.
        val ajuste = porUsuario[usuario] ?: if (porUsuario.isEmpty()) {
            // Legacy fallback: only the exact string "true" enables parental control. A missing or
            // other value disables it, and a missing PIN becomes empty.
            AjusteParental(
                activo = prefs[PARENTAL_ENABLED_KEY] == "true",
                pin = prefs[PARENTAL_PIN_KEY] ?: "",
            )
        } else {
            // Other profiles already have entries but this one does not, so it starts disabled
            // with no PIN and does not inherit the legacy values.
            AjusteParental()
        }
        settings.parentalEnabled = ajuste.activo
        settings.parentalPin = ajuste.pin
    }

    /** Guarda los ajustes parentales para el perfil [usuario] y actualiza AppSettings. */
    suspend fun guardarParentalDe(usuario: String, activo: Boolean, pin: String) {
        context.dataStore.edit { prefs: MutablePreferences ->
            val mapa = mapaParental(prefs).toMutableMap()
            mapa[usuario] = AjusteParental(activo, pin)
            prefs[PARENTAL_POR_USUARIO_KEY] = aJson(mapa)
        }
        // Like saveSettings, this sets AppSettings directly after the write, not the settings
        // object that cargarParentalDe was given.
        AppSettings.parentalEnabled = activo
        AppSettings.parentalPin = pin
    }

    /**
     * Decodes the per-profile JSON into a map from profile to AjusteParental. Malformed JSON, or
     * an entry that is not an object, makes runCatching return an empty map. cargarParentalDe then
     * treats an empty map as having no profiles and reads the legacy keys.
     */
    private fun mapaParental(prefs: Preferences): Map<String, AjusteParental> =
        prefs[PARENTAL_POR_USUARIO_KEY]?.let { json ->
            runCatching {
                @Suppress("UNCHECKED_CAST")
                val mapa = gson.fromJson(json, HashMap::class.java) as Map<String, Map<String, Any?>>
                mapa.mapValues { (_, v) ->
                    AjusteParental(
                        activo = v[CLAVE_ACTIVO] == true,
                        pin = (v[CLAVE_PIN] as? String) ?: "",
                    )
                }
            }.getOrDefault(emptyMap())
        } ?: emptyMap()

    private fun aJson(mapa: Map<String, AjusteParental>): String {
        // Builds plain maps so the JSON looks like {"profile":{"activo":true,"pin":"1234"}}, the
        // shape that mapaParental reads back.
        val out = mapa.mapValues { (_, v) -> mapOf(CLAVE_ACTIVO to v.activo, CLAVE_PIN to v.pin) }
        return gson.toJson(out)
    }

    // ── Sesión ────────────────────────────────────────────────────────────────

    val lastUsernameFlow: Flow<String> = context.dataStore.data.map { prefs: Preferences -> prefs[LAST_USER_KEY] ?: "" }

    suspend fun saveLastSession(username: String) {
        // Sets the username that lastUsernameFlow emits.
        context.dataStore.edit { prefs: MutablePreferences -> prefs[LAST_USER_KEY] = username }
    }

    suspend fun clearLastSession() {
        // Removing the key, rather than writing an empty string, makes lastUsernameFlow emit ""
        // through its fallback.
        context.dataStore.edit { prefs: MutablePreferences -> prefs.remove(LAST_USER_KEY) }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private fun getSavedUsersNow(prefs: Preferences): List<SavedUser> {
        val json = prefs[SAVED_USERS_KEY] ?: return emptyList()
        // Decodes like savedUsersFlow, but from the snapshot inside an edit, so saveUser and
        // deleteUser change exactly what is stored.
        return runCatching { gson.fromJson(json, Array<SavedUser>::class.java).toList() }
            .getOrDefault(emptyList())
    }

    companion object {
        /**
         * These strings are the keys stored on the device, so renaming one hides the data already
         * saved under it.
         */
        private val SAVED_USERS_KEY   = stringPreferencesKey("saved_users")
        private val LAST_USER_KEY     = stringPreferencesKey("last_username")
        private val FAVORITES_KEY     = stringPreferencesKey("channel_favorites")
        private val VOD_FAVORITES_KEY = stringPreferencesKey("vod_favorites")
        private val SERIES_FAVORITES_KEY = stringPreferencesKey("series_favorites")
        private val RECENTS_KEY       = stringPreferencesKey("channel_recents")
        private val PARENTAL_POR_USUARIO_KEY = stringPreferencesKey("parental_por_usuario")
        // Claves legacy (globales): solo se leen para migrar el PIN existente mientras no haya
        // ajustes por perfil. Ya no se escriben.
        private val PARENTAL_ENABLED_KEY = stringPreferencesKey("parental_enabled")
        private val PARENTAL_PIN_KEY  = stringPreferencesKey("parental_pin")
        private val RENDERER_CHANNELS_KEY = stringPreferencesKey("renderer_channels")
        private val RENDERER_MOVIES_KEY   = stringPreferencesKey("renderer_movies")
        private val RENDERER_SERIES_KEY   = stringPreferencesKey("renderer_series")

        // Cache del último chequeo de actualización.
        private val UPDATE_CHECKED_AT_KEY = longPreferencesKey("update_checked_at")
        /**
         * The string update-check keys stay empty until guardarComprobacionDeActualizacion runs
         * for the first time.
         */
        private val UPDATE_VERSION_KEY    = stringPreferencesKey("update_version")
        private val UPDATE_URL_KEY        = stringPreferencesKey("update_url")
        private val UPDATE_MINIMA_KEY     = stringPreferencesKey("update_minima")

        /**
         * Upper limit on the length of the recents list, applied in addToRecents on every insert.
         */
        const val MAX_RECENTS = 10
    }
}
