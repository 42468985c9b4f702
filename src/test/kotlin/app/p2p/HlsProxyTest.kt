/*
 * Runs HlsProxyServer on a free port against two local JDK HttpServers. The provider redirects
 * every request to the node while nodeUp is true, and the node serves the playlist or 100 bytes.
 * Both servers log each request into seen as "name path?query", using the raw, still-encoded URI,
 * so the assertions prove that the token's percent escapes reach them unchanged. The node is then
 * stopped and nodeUp cleared, and the proxy's next playlist request must go back to the provider.
 */
package app.p2p

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The HLS proxy against a provider that sends the channel to one of its nodes with a redirect, the
 * channel's address carrying a signed token: the token reaches the provider as it was written, and
 * once the remembered node goes away the proxy asks the original address again.
 */
@RunWith(RobolectricTestRunner::class)
class HlsProxyTest {
    private fun HttpServer.serve(name: String, seen: MutableList<String>, answer: (HttpExchange) -> Unit) = apply {
        // The request is logged before answer runs, and the exchange is closed even if answer
        // throws.
        createContext("/") { ex -> seen.add("$name ${ex.requestURI.rawPath}?${ex.requestURI.rawQuery}"); try { answer(ex) } finally { ex.close() } }
        start()
    }

    private fun HttpExchange.send(body: ByteArray) {
        // Headers must go out before the body, with the body's exact length.
        sendResponseHeaders(200, body.size.toLong())
        responseBody.write(body)
    }

    @Test
    fun signedTokensPassUnchangedAndALostNodeFallsBackToTheOriginal() {
        val seen = CopyOnWriteArrayList<String>()
        // The segment line is relative, so it resolves against whichever address served the
        // playlist; the token is percent-encoded, so any decoding and re-encoding would show up in
        // seen.
        val playlist = "#EXTM3U\n#EXTINF:2.0,\nseg.ts?s=100&token=a%2Bb%3D\n".toByteArray()
        val node = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).serve("node", seen) { ex ->
            ex.send(if (ex.requestURI.path.endsWith(".m3u8")) playlist else ByteArray(100))
        }
        val nodeUp = AtomicBoolean(true)
        val provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).serve("provider", seen) { ex ->
            if (!nodeUp.get()) return@serve ex.send(playlist)
            // The Location header keeps the raw path and query, so the node receives the token
            // exactly as the proxy sent it.
            ex.responseHeaders.add("Location", "http://127.0.0.1:${node.address.port}${ex.requestURI.rawPath}?${ex.requestURI.rawQuery}")
            // A length of -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1)
        }
        // A free port is found by binding port 0 and closing the socket again, so the proxy can
        // bind that port itself.
        val proxy = HlsProxyServer(ServerSocket(0).use { it.localPort }).apply { start() }
        try {
            val original = "http://127.0.0.1:${provider.address.port}/live/7.m3u8?token=a%2Bb%3D"
            val segment = Hls.segments(proxy.buildProxyUrl(original)).single()
            // Exactly two requests: the redirect is followed once, and reading the playlist
            // fetches no segment.
            assertEquals(listOf("provider /live/7.m3u8?token=a%2Bb%3D", "node /live/7.m3u8?token=a%2Bb%3D"), seen)
            val c = URL(segment.proxyUrl).openConnection() as HttpURLConnection
            assertEquals(200, c.responseCode)
            // Its answers are for the player alone: no web page may read them.
            assertNull(c.getHeaderField("Access-Control-Allow-Origin"))
            c.disconnect()
            // The segment was resolved against the node, so the proxy kept using the node it was
            // redirected to.
            assertEquals("node /live/seg.ts?s=100&token=a%2Bb%3D", seen.last())

            // The node is gone and the provider now serves the channel itself.
            node.stop(0)
            nodeUp.set(false)
            assertTrue(String(Hls.get(proxy.buildProxyUrl(original))).startsWith("#EXTM3U"))
            // After the node fails, the proxy asks the original provider address again, with the
            // token unchanged.
            assertEquals("provider /live/7.m3u8?token=a%2Bb%3D", seen.last())
        } finally {
            proxy.stop()
            provider.stop(0)
            node.stop(0)
        }
    }
}
