/*
 * Checks the series browser under Robolectric: category order and counts, category and search
 * filters, and a detail whose seasons and episodes are fetched from the server. Choosing an
 * episode requests its file and replaces the detail; back returns to the detail, then to the list.
 */
package app.browse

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
class SeriesTest {
    private val series = listOf("La Casa del Lago", "Ciudad Oscura", "Serie Adulta")

    @Test
    fun seriesShowSeasonsAndEpisodesFromTheServerAndPlayAnEpisode() {
        val app = AppDriver().login().tap("Series").waitFor("Ciudad Oscura")
        val categories = listOf("Todas", "Drama", "Hentai")
        // The second argument "SERIES" goes to order and count with each call on this screen.
        assertEquals(categories, app.order(categories, "SERIES"))
        assertEquals(listOf("3", "2", "1"), categories.map { app.count(it, "SERIES") })
        assertEquals(series, app.texts().filter { it in series })
        app.tap("Drama")
        assertEquals(series.take(2), app.texts().filter { it in series })
        app.type("Buscar…", "ciudad").until("the search") { app.texts().filter { it in series } == listOf("Ciudad Oscura") }
        // Clearing the search keeps the Drama filter, so two series come back, not three.
        app.type("ciudad", "").until("the search cleared") { app.texts().filter { it in series } == series.take(2) }

        app.tap("La Casa del Lago").waitFor("Temporada 2")
        // The seasons come from the get_series_info request for series 501.
        assertTrue("GET /player_api.php?username=demo&password=demo1234&action=get_series_info&series_id=501" in StandIn.requests)
        assertTrue(app.has("Temporada 1") && app.has("Llegada") && app.has("El muelle"))
        app.tap("Temporada 2").waitFor("Regreso")
        // Switching to season 2 hides the season 1 episodes.
        assertFalse(app.has("Llegada"))
        app.tap("Favorito").waitFor("Favorita")

        app.tap("Regreso").until("the episode request") { "GET /series/demo/demo1234/50201.mkv" in StandIn.requests }
        // The player replaces the detail while the episode plays.
        assertFalse(app.has("Temporada 2"))
        app.back().waitFor("Temporada 2")
        app.back()
        assertFalse(app.has("Temporada 2"))
        assertTrue(app.has("La Casa del Lago"))
    }
}
