/*
 * Checks the movie browser under Robolectric: category order and counts, grid order, category and
 * search filters, the detail with rating and favorite, and playback whose request carries Basic
 * authorization. The back steps then check that the player closes into the detail and the detail
 * into a grid that still holds the search.
 */
package app.browse

import androidx.media3.ui.PlayerView
import com.melvenia.app.AppDriver
import com.melvenia.app.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MoviesTest {
    /**
     * Expected grid order, newest first.
     */
    private val movies = listOf("Pelicula Adulta", "Persecucion Final", "Risas en Casa", "El Rescate")

    @Test
    fun moviesNewestFirstWithDetailFavoriteAndPlayerWithBasicAuth() {
        val app = AppDriver().login().tap("Películas").waitFor("El Rescate")
        val categories = listOf("Todas", "Accion", "Comedia", "Adult 18+")
        assertEquals(categories, app.order(categories))
        // All four movies are in Todas; Accion has two, the others one each.
        assertEquals(listOf("4", "2", "1", "1"), categories.map { app.count(it) })
        assertEquals(movies, app.texts().filter { it in movies })
        app.tap("Accion")
        assertEquals(listOf("Persecucion Final", "El Rescate"), app.texts().filter { it in movies })
        app.tap("Todas").type("Buscar en este momento...", "risas")
            .until("the search") { app.texts().filter { it in movies } == listOf("Risas en Casa") }

        app.tap("Risas en Casa").waitFor("Reproducir")
        assertTrue(app.has("8.1"))
        app.tap("Favorito").waitFor("Favorita")

        app.tap("Reproducir").until("the movie request") { "GET /movie/demo/demo1234/1003.mp4" in StandIn.requests }
        // The expected header value is "Basic " plus Base64 of the user and password joined by a
        // colon.
        val auth = "Basic " + java.util.Base64.getEncoder().encodeToString("demo:demo1234".toByteArray())
        // The log line right after the request line must be its authorization header. If the
        // request is not logged yet, indexOf gives -1 and entry 0 is compared, so the wait keeps
        // polling.
        app.until("the authorization line") { StandIn.requests.let { r -> r.getOrNull(r.indexOf("GET /movie/demo/demo1234/1003.mp4") + 1) } == "  authorization: $auth" }
        assertFalse(app.has("Reproducir"))
        assertEquals(1, app.views(PlayerView::class.java).size)
        assertFalse(app.decoderFallback())

        app.back()
        assertTrue(app.has("Reproducir") && app.has("Favorita"))
        assertTrue(app.views(PlayerView::class.java).isEmpty())
        app.back()
        assertFalse(app.has("Reproducir"))
        // The grid still shows only the search result after leaving the detail.
        assertEquals(listOf("Risas en Casa"), app.texts().filter { it in movies })
    }
}
