/*
 * view drives one AppDriver through login, WiFi and the Channels tab, then polls P2PManager's
 * state while reading through its own proxy. Each step ends in a say line that SharedSegmentTest
 * parses. The report fields are space-separated key=value pairs, so no value may contain a space.
 * The two loops must run in order: the first waits for a peer segment before it reports SEG, and
 * only then is stdin read for the CORRUPT command.
 */
package app.p2p

import com.melvenia.app.AppDriver
import com.melvenia.app.data.AppRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The second viewer of SharedSegmentTest, run by it in a process of its own inside a network
 * namespace (so its HLS proxy has 127.0.0.1:8765 to itself): it logs in, plays the first channel as
 * the Channels screen does and, once its data channel to the first viewer is open, reads a segment
 * it doesn't hold through its proxy. It reports each step as a "VIEWER2 ..." line on stdout and
 * waits on stdin for "CORRUPT <peerId>": the first viewer's segments then differ from the server's,
 * and it reads on until it has vetoed that peer. Not a test on its own (the name keeps surefire off it).
 */
@RunWith(RobolectricTestRunner::class)
class SecondViewer {
    /**
     * SharedSegmentTest queues only the stdout lines that carry this prefix.
     */
    private fun say(line: String) = println("VIEWER2 $line")

    private fun state() = P2PManager.getState().value

    /**
     * have lists the keys this viewer's segmentCache holds; peers lists the keys of remotePeers.
     */
    private fun report(kind: String, segment: Hls.Segment, bytes: ByteArray) = say(
        "$kind peer=${state().myPeerId} key=${segment.key} url=${segment.url} sha=${Hls.sha(bytes)} " +
            "fromPeers=${state().segmentsFromPeers} webrtcPeers=${state().webrtcPeers} " +
            "peers=${P2PManager.remotePeers.keys.joinToString(",")} have=${P2PManager.segmentCache.snapshot().joinToString(",")}"
    )

    @Test
    fun view() {
        ShadowLog.stream = System.out
        try {
            val app = AppDriver(data = null).login()
            onWifi()
            app.tap("Canales")
            // A single 120 s deadline covers both joining the channel and the first peer segment;
            // the veto loop has its own.
            val end = System.currentTimeMillis() + 120_000
            while (state().channelId.isEmpty()) { check(System.currentTimeMillis() < end) { "no channel joined" }; app.run(100) }
            check(P2PManager.hlsProxy.isRunning()) { "the HLS proxy did not start" }
            val playlist = P2PManager.hlsProxy.buildProxyUrl(AppRepository.buildLiveUrl(state().channelId.toInt()))
            // One read of the playlist through the proxy comes before PLAYING is announced.
            Hls.segments(playlist)
            say("PLAYING peer=${state().myPeerId}")
            // A segment this viewer doesn't hold yet, until one has come from the peer (the first reads
            // settle the tracker registration and open the data channel; the player may get one first).
            var reported = false
            while (!reported) {
                check(System.currentTimeMillis() < end) { "no segment from a peer: ${state()}" }
                app.run(500)
                // With no WebRTC peer there is nothing to get from a peer, so the loop only
                // advances the app.
                if (state().webrtcPeers == 0) continue
                // Only a key missing from the cache can come from the peer; if every listed key is
                // held, the loop waits for the playlist to move on.
                val segment = Hls.segments(playlist).firstOrNull { it.key !in P2PManager.segmentCache.snapshot() } ?: continue
                val bytes = Hls.get(segment.proxyUrl)
                // The peer count may have been raised by an earlier read or by the player, so the
                // segment reported is simply the last one read.
                if (state().segmentsFromPeers > 0) report("SEG", segment, bytes).also { reported = true }
            }
            // The first viewer's segments now differ from the server's: it is read from until vetoed.
            val first = (readLine() ?: error("no command")).removePrefix("CORRUPT ")
            var last: Pair<Hls.Segment, ByteArray>? = null
            val vetoEnd = System.currentTimeMillis() + 40_000
            // At least one segment must be read after the command, and the loop ends once the
            // corrupt peer has left remotePeers.
            while (last == null || P2PManager.remotePeers.containsKey(first)) {
                // Only the first 8 characters of the peer id go into the message.
                check(System.currentTimeMillis() < vetoEnd) { "${first.take(8)} not vetoed: ${state()}" }
                app.run(300)
                val segment = Hls.segments(playlist).firstOrNull { it.key !in P2PManager.segmentCache.snapshot() } ?: continue
                last = segment to Hls.get(segment.proxyUrl)
            }
            // A last run lets the state settle, so the VETO report shows the counts after the peer
            // was dropped.
            app.run(500)
            report("VETO", last!!.first, last.second)
            P2PManager.shutdown()
        } catch (t: Throwable) {
            // The ERROR line lets the parent fail at once with this cause instead of waiting out
            // its own timeout.
            say("ERROR $t")
            throw t
        }
    }
}
