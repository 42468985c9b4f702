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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class FullscreenPlayerTest {
    @Test
    fun nativeRendererTurnsDecoderFallbackOnAndCloseReturnsToTheMovie() {
        val app = AppDriver().login()
        AppSettings.playerRendererMovies = "native"
        app.tap("Películas").waitFor("El Rescate").tap("El Rescate").tap("Reproducir")
        app.until("the movie request") { "GET /movie/demo/demo1234/1001.mp4" in StandIn.requests }
        assertTrue(app.decoderFallback())

        app.views(View::class.java).single { it.id == androidx.media3.ui.R.id.exo_fullscreen }.performClick()
        app.waitFor("Reproducir")
        assertTrue(app.views(androidx.media3.ui.PlayerView::class.java).isEmpty())
    }
}
