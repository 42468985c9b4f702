/*
 * A test client for the HLS proxy. get fetches a URL and insists on HTTP 200. segments fetches a
 * playlist through the proxy and keeps only the lines that contain "/seg?", and Segment splits
 * such a line's query into the key and the segment's server URL. sha gives a hex SHA-256 so that
 * bytes can be compared across viewers, and onWifi makes Robolectric's active network report WiFi.
 */
package app.p2p

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest

/** What a player does with the app's HLS proxy: reads the playlist and its segments over HTTP. */
internal object Hls {
    fun get(url: String): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 15_000
        try {
            // Any status other than 200 fails with the status and the URL; finally disconnects on
            // success and on failure alike.
            check(c.responseCode == 200) { "HTTP ${c.responseCode} for $url" }
            return c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    /** The segment lines of a playlist the proxy rewrote. */
    fun segments(playlistUrl: String): List<Segment> =
        String(get(playlistUrl)).lines().filter { "/seg?" in it }.map(::Segment)

    class Segment(val proxyUrl: String) {
        // Each value is URL-decoded, so a server URL passed encoded in the query comes back whole;
        // if a name repeats, associate keeps its last value.
        private val params = proxyUrl.substringAfter('?').split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        // getValue throws if the line has no key parameter, and toInt throws if that key is not a
        // number.
        val key: Int = params.getValue("key").toInt()
        /** The segment's own address on the server. */
        val url: String = params.getValue("url")
        // Only the path is kept, so the same segment can be asked of another host by prefixing it.
        val path: String = URI(url).path
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
     */
    fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/** The device is on WiFi, where the app shares segments with its peers (Robolectric's network has no transport). */
internal fun onWifi() {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    val cm = context.getSystemService(android.net.ConnectivityManager::class.java)!!
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    org.robolectric.Shadows.shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
    // checkNotNull fails if Robolectric has no active network; only that network's capabilities
    // are replaced.
    org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(checkNotNull(cm.activeNetwork) { "no active network" }, caps)
}
