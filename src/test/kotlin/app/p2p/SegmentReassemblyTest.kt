/*
 * Joins two WebRtcEngines, a and b, through Side callbacks. Side hands each offer, answer and ICE
 * candidate to the other engine on the single relay thread, in the order they were sent. Both
 * sides serve segments from the same held map and count what they serve in shared. The test waits
 * for the data channel to open and then makes three requests from a: a held segment, a missing
 * one, and two overlapping requests while slow makes b's answer wait.
 */
package app.p2p

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two WebRtcEngines joined by a real WebRTC data channel (webrtc-java behind org.webrtc), their
 * signalling handed over in one thread as the tracker would: a segment larger than one frame
 * arrives in 16 KiB chunks and is put back together, and one the peer lacks is refused.
 */
@RunWith(RobolectricTestRunner::class)
class SegmentReassemblyTest {
    /**
     * A single thread keeps the signalling messages in order and delivers them off the engine
     * callback that sent them.
     */
    private val relay = Executors.newSingleThreadExecutor()
    /**
     * Both engines are put here before connectTo, so Side looks its target up only when a message
     * is sent.
     */
    private val engines = HashMap<String, WebRtcEngine>()
    /**
     * Only index 7 is held: 40000 bytes from a fixed seed, so every run sends the same data.
     */
    private val held = mapOf(7 to Random(7).nextBytes(40_000))
    /**
     * Raised once for each segment a side serves.
     */
    private val shared = AtomicInteger()
    /** While set, the peer holds its answers until it is counted down (a peer slow to answer). */
    @Volatile private var slow: CountDownLatch? = null

    private inner class Side(private val me: String) : PeerEvents {
        private fun to(target: String, work: WebRtcEngine.() -> Unit) = relay.execute { engines.getValue(target).work() }
        override fun sendOffer(targetId: String, offer: JSONObject) = to(targetId) { handleOffer(me, offer) }
        override fun sendAnswer(targetId: String, answer: JSONObject) = to(targetId) { handleAnswer(me, answer) }
        override fun sendIceCandidate(targetId: String, candidate: JSONObject) = to(targetId) { addRemoteCandidate(me, candidate) }
        override fun onDataChannelOpen(peerId: String) {}
        override fun onDataChannelClosed(peerId: String) {}
        override fun getSegmentBytes(segIdx: Int): ByteArray? {
            // While slow is set, the answer waits until it is counted down, or 5 s at most, and
            // then goes out anyway.
            slow?.await(5, TimeUnit.SECONDS)
            return held[segIdx]
        }
        override fun countSharedSegment() { shared.incrementAndGet() }
        override fun isSharingAllowed(): Boolean = true
        override fun registerPeerSegment(peerId: String, segIdx: Int) {}
    }

    @Test
    fun aSegmentOfSeveralFramesArrivesWholeAndAMissingOneIsRefused() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The third argument, 8, is passed as it stands.
        for (id in listOf("a", "b")) engines[id] = WebRtcEngine(context, Side(id), 8)
        val a = engines.getValue("a")
        try {
            a.connectTo("b")
            val end = System.currentTimeMillis() + 20_000
            while (!a.isChannelOpen("b")) {
                check(System.currentTimeMillis() < end) { "the data channel did not open" }
                Thread.sleep(50)
            }
            // 40000 bytes go as frames of 16384, 16384 and 7232 bytes.
            assertArrayEquals(held[7], runBlocking { a.requestSegment("b", 7) })
            // Exactly one segment was served, by b.
            assertEquals(1, shared.get())
            // b holds no index 8, so its getSegmentBytes gives null and the request returns null.
            assertNull(runBlocking { a.requestSegment("b", 8) })
            // Asked again while the first request still waits for a slow peer: the first gives way, the second gets it.
            val answer = CountDownLatch(1).also { slow = it }
            runBlocking {
                val first = async { a.requestSegment("b", 7) }
                // runBlocking has a single thread, so yield lets the first request start and send
                // before the second is launched.
                yield()
                val second = async { a.requestSegment("b", 7) }
                yield()
                // The first request completes with null while b is still blocked: the newer
                // request for the same segment replaces it.
                assertNull(first.await())
                // Releasing b lets its answer reach the second request.
                answer.countDown()
                assertArrayEquals(held[7], second.await())
            }
        } finally {
            // The engines close before the relay stops.
            engines.values.forEach { it.close() }
            relay.shutdown()
        }
    }
}
