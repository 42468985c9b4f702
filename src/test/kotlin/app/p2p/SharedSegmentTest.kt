/*
 * Runs two app viewers against one StandIn server. The test builds a network namespace joined by a
 * veth pair, starts the server on every interface with peer checking on, and launches SecondViewer
 * in the namespace with ip netns exec, which needs the rights to manage namespaces. A daemon
 * thread copies the child's stdout into output and queues its VIEWER2 lines. This JVM plays the
 * channel and reads its playlist through the proxy until SEG arrives. It then inverts its cached
 * segments, sends CORRUPT and waits for VETO. finally closes the app, kills the child and removes
 * the namespace.
 */
package app.p2p

import com.melvenia.app.AppDriver
import com.melvenia.app.StandIn
import com.melvenia.app.data.AppRepository
import java.io.File
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The P2P job run for real: two viewers of the app log in to the stand-in server and play the same
 * live channel. This JVM is the first; the second (SecondViewer) is another JVM in a network
 * namespace of its own, joined to this one by a veth pair, since each viewer's HLS proxy takes
 * 127.0.0.1:8765. The second gets a segment from the first over the WebRTC data channel through its
 * proxy, equal to the server's, and both count each other; then the first's copies of its segments
 * differ from the server's and the second vetoes it.
 */
@RunWith(RobolectricTestRunner::class)
class SharedSegmentTest {
    /**
     * The pid keeps names apart between JVMs on the same machine; for example, pid 1234567 gives
     * "p2p34567" and the links "p2p34567a" and "p2p34567b".
     */
    private val tag = "p2p${ProcessHandle.current().pid() % 100000}"
    /**
     * For example, pid 1234567 gives 1234567 % 250 = 67, so the subnet is 10.77.67.
     */
    private val subnet = "10.77.${ProcessHandle.current().pid() % 250}"
    /**
     * A /30 holds exactly two hosts, .1 here on the host side and .2 inside the namespace.
     */
    private val here = "$subnet.1"
    private val there = "$subnet.2"

    private fun sh(vararg cmd: String, check: Boolean = true) {
        // Output is merged and read to the end before waitFor, so the command cannot stall on a
        // full pipe.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        // With check = false a failing command is ignored.
        if (p.waitFor() != 0 && check) error("${cmd.joinToString(" ")}: $out")
    }

    private fun addNamespace() {
        // The namespace is made first, then the veth pair, and one end of the pair is moved into
        // the namespace.
        sh("ip", "netns", "add", tag)
        sh("ip", "link", "add", "${tag}a", "type", "veth", "peer", "name", "${tag}b")
        sh("ip", "link", "set", "${tag}b", "netns", tag)
        sh("ip", "addr", "add", "$here/30", "dev", "${tag}a")
        sh("ip", "link", "set", "${tag}a", "up")
        sh("ip", "netns", "exec", tag, "ip", "addr", "add", "$there/30", "dev", "${tag}b")
        sh("ip", "netns", "exec", tag, "ip", "link", "set", "${tag}b", "up")
        sh("ip", "netns", "exec", tag, "ip", "link", "set", "lo", "up")
    }

    private fun removeNamespace() {
        // Both commands fail when there is nothing to remove, as on a clean start, so their
        // failure is ignored.
        sh("ip", "netns", "del", tag, check = false)
        sh("ip", "link", "del", "${tag}a", check = false)
    }

    /** The sample data with a tracker that has every segment from a peer checked against the server. */
    private fun checkingData(): File {
        // The path is relative to the working directory of the test JVM.
        val sample = File("stubs/server/sample-data.json").readText()
        return File.createTempFile("p2p-data", ".json").apply {
            deleteOnExit()
            // The p2p setting becomes the first member of the top-level object; for example,
            // {"a":1} becomes {"p2p": {"verificacion": 1},"a":1}.
            writeText(sample.replaceFirst("{", "{\"p2p\": {\"verificacion\": 1},"))
        }
    }

    private fun state() = P2PManager.getState().value

    @Test
    fun theSecondViewerGetsASegmentFromTheFirstAndVetoesOneThatDiffers() {
        // Leftovers from an earlier run with the same tag are removed before creating.
        removeNamespace()
        addNamespace()
        var viewer2: Process? = null
        var app: AppDriver? = null
        val lines = LinkedBlockingQueue<String>()
        val output = StringBuffer()
        try {
            StandIn.start(checkingData().absolutePath, "0.0.0.0")
            val java = File(System.getProperty("java.home"), "bin/java").path
            viewer2 = ProcessBuilder(
                "ip", "netns", "exec", tag, java, "-Drobolectric.usePreinstrumentedJars=false",
                "-Dmelvenia.server=http://$here:${StandIn.port}", "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", SecondViewer::class.java.name,
            ).redirectErrorStream(true).start()
            val stdout = viewer2.inputStream
            Thread {
                // Every line is kept for log; only the VIEWER2 lines are queued, with the prefix
                // removed.
                stdout.bufferedReader().forEachLine { output.appendLine(it); if (it.startsWith("VIEWER2 ")) lines.add(it.removePrefix("VIEWER2 ")) }
            }.apply { isDaemon = true }.start()
            // What the second viewer's P2P parts logged, for a failure.
            fun log() = output.lines().filter { Regex("VIEWER2|P2PManager|WebRtcEngine|HlsProxy").containsMatchIn(it) }.takeLast(60).joinToString("\n")
            // playing runs between polls, so this viewer's app keeps working while it waits; an
            // ERROR line fails at once, and the first line of the given kind is parsed, e.g. "SEG
            // key=3 sha=ab" gives {key=3, sha=ab}.
            fun viewer2Says(kind: String, seconds: Long, playing: () -> Unit): Map<String, String> {
                val end = System.currentTimeMillis() + seconds * 1000
                while (System.currentTimeMillis() < end) {
                    playing()
                    // The 500 ms poll bounds the gap between two calls to playing.
                    val line = lines.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    check(!line.startsWith("ERROR")) { "second viewer: $line\n${log()}" }
                    if (line.startsWith("$kind ")) {
                        return line.removePrefix("$kind ").split(' ').associate { it.substringBefore('=') to it.substringAfter('=') }
                    }
                }
                error("no $kind from the second viewer:\n${log()}")
            }

            // The first viewer plays the first channel, as the Channels screen does on opening.
            app = AppDriver(data = null).login()
            onWifi()
            app.tap("Canales")
            val end = System.currentTimeMillis() + 60_000
            while (state().channelId.isEmpty()) { check(System.currentTimeMillis() < end) { "no channel joined" }; app.run(100) }
            check(P2PManager.hlsProxy.isRunning()) { "the HLS proxy did not start (127.0.0.1:8765 taken?)" }
            val playlist = P2PManager.hlsProxy.buildProxyUrl(AppRepository.buildLiveUrl(state().channelId.toInt()))
            // The server's address as this JVM sees it.
            val server = "http://127.0.0.1:${StandIn.port}"
            // Only the raw path is kept, so a segment URL is fetched straight from the server for
            // comparison.
            fun fromServer(url: String) = Hls.get(server + URI(url).rawPath)
            // Its player reads the playlist and each segment through the proxy, once a second.
            val paths = HashMap<Int, String>()
            var lastRead = 0L
            // The app runs 100 on every call, but the playlist and every segment are read again
            // only after more than 1000 ms.
            val play = {
                app.run(100)
                if (System.currentTimeMillis() - lastRead > 1000) {
                    Hls.segments(playlist).forEach { paths[it.key] = it.path; Hls.get(it.proxyUrl) }
                    lastRead = System.currentTimeMillis()
                }
            }

            val seg = viewer2Says("SEG", 150, play)
            val me = state().myPeerId
            // The bytes the second viewer read through its proxy match the server's copy.
            assertEquals(Hls.sha(fromServer(seg.getValue("url"))), seg["sha"])
            assertTrue(seg.getValue("fromPeers").toInt() >= 1)
            // The parsed values are strings, so the count is compared as "1".
            assertEquals("1", seg["webrtcPeers"])
            assertTrue(me in seg.getValue("peers").split(','))
            assertEquals(1, state().webrtcPeers)
            assertTrue(state().segmentsSharedToPeers >= 1)
            // StandIn records the second viewer's report that it got a segment from this one.
            assertTrue(StandIn.requests.any { it == "tracker: ${seg["peer"]} got a segment from $me" })

            // From now on every segment the first viewer holds differs from the server's.
            val corrupted = HashSet<Int>()
            // Each key is inverted only once, tracked in corrupted; a key whose path was never
            // read is skipped; xor 0xff keeps the size but flips every bit, e.g. 0x00 becomes
            // 0xff.
            val corrupt = {
                for (key in P2PManager.segmentCache.snapshot()) {
                    val path = paths[key] ?: continue
                    val good = P2PManager.segmentCache.get(key, path) ?: continue
                    if (corrupted.add(key)) P2PManager.segmentCache.put(key, ByteArray(good.size) { (good[it].toInt() xor 0xff).toByte() }, path)
                }
            }
            // The cache is corrupted before the command is sent, so every later read by the peer
            // sees the changed bytes.
            corrupt()
            viewer2.outputStream.write("CORRUPT $me\n".toByteArray())
            viewer2.outputStream.flush()
            // corrupt runs with every play, so segments cached later are changed too.
            val veto = viewer2Says("VETO", 40) { play(); corrupt() }
            // The player of the second still gets the server's bytes; the first is dropped and reported.
            assertEquals(Hls.sha(fromServer(veto.getValue("url"))), veto["sha"])
            // After the veto the second viewer has no WebRTC peer left, and this one is gone from
            // its peers.
            assertEquals("0", veto["webrtcPeers"])
            assertFalse(me in veto.getValue("peers").split(','))
            // The report reaches StandIn's tracker with this viewer's id.
            assertTrue(StandIn.requests.any { it.startsWith("tracker: ${seg["peer"]} reports $me") })
        } finally {
            app?.close()
            P2PManager.shutdown()
            // The child is killed and waited for before its namespace is removed.
            viewer2?.destroyForcibly()?.waitFor()
            removeNamespace()
        }
    }
}
