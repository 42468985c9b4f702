/*
 * Drives the channel screen end to end under Robolectric: category order and counts, playback
 * through the local HLS proxy, filtering by category and search, favorites, recents, the
 * fullscreen panel, aspect modes and the P2P viewer list. One long test keeps the same app through
 * every step because later checks depend on earlier state: the favorite and the two recents saved
 * before the restart are what the restarted app must show. StandIn.requests, a log of request
 * lines, is the evidence of what the app fetched.
 */
package app.browse

import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.p2p.P2PManager
import com.melvenia.app.AppDriver
import com.melvenia.app.StandIn
import com.melvenia.app.data.AppRepository
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class ChannelsTest {
    /**
     * The expected category headings, compared with what app.order returns for them.
     */
    private val names = listOf("Todos", "Recientes", "Favoritos", "P2P", "Noticias", "Deportes", "Adultos XXX")

    /**
     * single() throws unless exactly one PlayerView exists, so each use also checks that there is
     * one player.
     */
    private fun AppDriver.player() = views(PlayerView::class.java).single()

    /**
     * Counts the "Agregar favorito" labels shown before the channel's last mention and passes that
     * count to tap. For example, with texts [Agregar favorito, A, Agregar favorito, Deportes HD,
     * Agregar favorito], the slice before Deportes HD holds two labels, so 2 is passed.
     */
    private fun AppDriver.favorite(channel: String) =
        tap("Agregar favorito", texts().let { t -> t.subList(0, t.lastIndexOf(channel)).count { it == "Agregar favorito" } })

    @Test
    fun channelsPlayThroughTheProxyAndKeepFavoritesAndRecents() {
        var app = AppDriver().withProxy().login().tap("Canales").waitFor("Noche Adultos")
        assertEquals(names, app.order(names))
        // The first channel plays on its own, and the store saves it as the one recent in the background.
        app.until("the first channel in Recientes") { app.count("Recientes") == "1" }
        // P2P is left out here, so only the fixed categories' counts are compared.
        assertEquals(listOf("5", "1", "0", "2", "2", "1"), listOf("Todos", "Recientes", "Favoritos", "Noticias", "Deportes", "Adultos XXX").map { app.count(it) })

        // The first channel plays on its own, its playlist and segments fetched through the local proxy.
        app.until("the first segment of channel 101") { StandIn.requests.any { Regex("GET /live/demo/demo1234/101/\\d+\\.ts\\?s=\\d+").matches(it) } }
        // The media item's URI must be the proxy-wrapped live URL of channel 101, not the direct
        // one.
        assertEquals(P2PManager.hlsProxy.buildProxyUrl(AppRepository.buildLiveUrl(101)), app.player().player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The proxy's base URL must point at the local loopback port.
        assertTrue(P2PManager.hlsProxy.buildProxyUrl("").startsWith("http://127.0.0.1:8765/"))

        app.tap("Deportes")
        assertTrue(app.has("Futbol Total"))
        assertFalse(app.has("Noticias Mundo"))
        app.type("Buscar...", "futbol")
        assertTrue(app.has("Futbol Total"))
        assertFalse(app.has("Deportes HD"))
        // The field is found by the text it now shows, so the search term is used here to clear
        // it.
        app.type("futbol", "")

        app.tap("Deportes HD").until("the playlist of channel 201") { "GET /live/demo/demo1234/201.m3u8" in StandIn.requests }
        app.favorite("Deportes HD").until("the favorite") { app.count("Favoritos") == "1" }
        // Playing Deportes HD adds a second recent next to the channel that started on its own.
        assertEquals("2", app.count("Recientes"))

        // A tap on the video goes fullscreen with the panel hidden; a tap in the left strip shows it, one outside hides it.
        app.touch(0.8f, 0.5f).run(800)
        assertFalse(app.has("CATEGORÍAS"))
        app.touch(0.05f, 0.5f).run(800)
        assertTrue(app.has("CATEGORÍAS"))
        app.touch(0.8f, 0.5f).run(800)
        assertFalse(app.has("CATEGORÍAS"))
        app.tap("Pantalla completa").run(800)
        assertTrue(app.has("CATEGORÍAS"))

        // Ampliar sets fill mode, and 4:3 switches to fit mode with the view's sides near 4:3,
        // within 0.02 of 1.333.
        app.tap("Ampliar")
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, app.player().resizeMode)
        app.tap("4:3").run(500)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, app.player().resizeMode)
        assertEquals(4.0 / 3, app.player().width.toDouble() / app.player().height, 0.02)

        // Another viewer on channel 202: the P2P refresh lists it with the channel this app plays.
        val viewer = IO.socket("${System.getProperty("melvenia.server")}/p2p").connect()
        try {
            viewer.emit("register", JSONObject().put("channelId", "202"))
            // Waiting for the join line in the log keeps the refresh from running before the
            // server knows the second viewer.
            app.until("the second viewer joining") { StandIn.requests.any { "joined channel 202" in it } }
            app.tap("Actualizar P2P").tap("P2P")
            assertTrue(app.has("Futbol Total") && app.has("Deportes HD"))
            // Channels with no viewers must be absent from the P2P list.
            assertFalse(app.has("Noticias Mundo") || app.has("Canal Noticias 24"))
        } finally {
            // The socket closes even when an assertion fails, so it cannot stay registered into
            // later tests.
            viewer.close()
        }

        // After a restart the favorite and both recents are still there; the list opens on Recientes, newest first
        // (the channel played last, then the other), and plays the newest.
        app = app.restart().waitFor("Canales", 60).tap("Canales").waitFor("Adultos XXX")
        assertEquals("1", app.count("Favoritos"))
        assertEquals("2", app.count("Recientes"))
        val recents = listOf("Deportes HD", "Canal Noticias 24")
        // Texts before the last category heading are dropped, so only list entries are put in
        // order.
        assertEquals(recents, app.texts().let { t -> t.drop(t.indexOf("Adultos XXX")) }.filter { it in recents })
        app.until("the newest recent playing") { "GET /live/demo/demo1234/201.m3u8" in StandIn.requests }
        app.tap("Favoritos")
        assertTrue(app.has("Deportes HD"))
        assertFalse(app.has("Futbol Total"))
        // The app ends, so its channel list doesn't react to a later test's settings (and save a recent there).
        app.close()
    }
}
