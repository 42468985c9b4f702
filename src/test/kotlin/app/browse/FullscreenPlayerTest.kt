/*
 * Checks the full-screen movie player under Robolectric: the native renderer setting turns decoder
 * fallback on, and media3's fullscreen control closes the player back to the movie detail. The
 * second test also makes the movie fail so the reconnect overlay counts attempts, retries and
 * restarts the count before closing.
 */
package app.browse

import android.view.View
import com.melvenia.app.AppDriver
import com.melvenia.app.StandIn
import com.melvenia.app.data.AppSettings
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class FullscreenPlayerTest {
    @Test
    fun nativeRendererTurnsDecoderFallbackOnAndCloseReturnsToTheMovie() {
        val app = AppDriver().login()
        // Set before Reproducir, so it is already in place when the player is created.
        AppSettings.playerRendererMovies = "native"
        app.tap("Películas").waitFor("El Rescate").tap("El Rescate").tap("Reproducir")
        app.until("the movie request") { "GET /movie/demo/demo1234/1001.mp4" in StandIn.requests }
        assertTrue(app.decoderFallback())

        // The control is found by media3's exo_fullscreen id; single() requires exactly one such
        // view.
        app.views(View::class.java).single { it.id == androidx.media3.ui.R.id.exo_fullscreen }.performClick()
        app.waitFor("Reproducir")
        // No PlayerView left means the player was removed, not just hidden.
        assertTrue(app.views(androidx.media3.ui.PlayerView::class.java).isEmpty())
    }

    @Test
    fun streamErrorShowsTheReconnectOverlayRetriesAndCloseReturnsToTheMovie() {
        // A spinning progress bar (the player's, while it buffers) asks for a frame after each frame, and a running
        // choreographer moves the clock a frame on at each ask: the clock raced ahead while the app stood still.
        // Paused, it gives the frames as the clock moves.
        ShadowChoreographer.setPaused(true)
        val app = AppDriver().login()
        app.tap("Películas").waitFor("El Rescate").tap("El Rescate").waitFor("Reproducir")
        // The server loses the movie: its file answers 404 from now on.
        StandIn.start(File("src/test/resources/empty-catalog.json").absolutePath)
        val movie = "GET /movie/demo/demo1234/1001.mp4"
        app.tap("Reproducir").waitFor("Reconectando... (intento 1)", 60)
        // The requests counted at the first attempt serve as a baseline, so a rise later proves a
        // second load.
        val before = StandIn.requests.count { it == movie }
        // After 5 s it loads the movie again, fails again and counts a second attempt.
        app.waitFor("Reconectando... (intento 2)", 60)
        assertTrue(StandIn.requests.count { it == movie } > before)
        // The overlay's Cerrar starts over at once, from the first attempt.
        app.tap("Cerrar").waitFor("Reconectando... (intento 1)", 60)

        app.views(View::class.java).single { it.id == androidx.media3.ui.R.id.exo_fullscreen }.performClick()
        app.waitFor("Reproducir")
        assertTrue(app.views(androidx.media3.ui.PlayerView::class.java).isEmpty())
    }
}
