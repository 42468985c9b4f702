/*
 * Checks the recents list in PreferencesManager directly: twelve additions keep the ten newest,
 * newest first, and adding one again moves it to the front without a duplicate.
 */
package app.browse

import androidx.test.core.app.ApplicationProvider
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentsTest {
    @Test
    fun recentsKeepTheTenNewestAndMoveAReplayedChannelToTheFront() = runBlocking {
        val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
        (1..12).forEach { prefs.addToRecents(it) }
        // Channels 1 and 2, the oldest, are dropped.
        assertEquals((12 downTo 3).toList(), prefs.recentsFlow.first())
        prefs.addToRecents(7)
        // Channel 7 leaves its old place between 8 and 6, so the list stays at ten.
        assertEquals(listOf(7, 12, 11, 10, 9, 8, 6, 5, 4, 3), prefs.recentsFlow.first())
    }
}
