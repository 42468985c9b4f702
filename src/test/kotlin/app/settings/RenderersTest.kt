/*
 * Picks Native for the second and third rows, saves, restarts the app and reads the three
 * AppSettings values that the next start loaded.
 */
package app.settings

import com.melvenia.app.AppDriver
import com.melvenia.app.data.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: a renderer per content type, saved, and loaded at the next start for the players. */
@RunWith(RobolectricTestRunner::class)
class RenderersTest {
    @Test
    fun rendererChosenPerContentTypeIsSavedAndLoadedAtTheNextStart() {
        val app = AppDriver().login().tap("Ajustes").waitFor("Reproductor")
        // Rows: Canales, Películas, Series; each has its "Hardware" and "Native" chips.
        app.tap("Native", 1).tap("Native", 2).tap("GUARDAR CAMBIOS").waitFor("Guardado")

        // A new process starts with the defaults; the splash loads the saved choice, which is what
        // MoviesScreen and SeriesScreen hand to FullscreenPlayer as its decoder.
        app.restart().waitFor("Películas", 60)
        // Only the Native chips at indices 1 and 2 were tapped, so the first row, Canales, stays
        // at its default.
        assertEquals(AppSettings.RENDERER_DEFAULT, AppSettings.playerRendererChannels)
        assertEquals(AppSettings.RENDERER_NATIVE, AppSettings.playerRendererMovies)
        assertEquals(AppSettings.RENDERER_NATIVE, AppSettings.playerRendererSeries)
    }
}
