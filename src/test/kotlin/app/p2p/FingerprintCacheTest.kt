/*
 * Checks FingerprintCache as a window bounded by its capacity and keyed by segment index, with the
 * path checked on every read. With a capacity of 30, putting 31 segments drops only the first, and
 * get returns bytes only when both the index and the path match a put.
 */
package app.p2p

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The window of segments a viewer holds for its peers (P2PManager keeps 30), keyed by index and path. */
@RunWith(RobolectricTestRunner::class)
class FingerprintCacheTest {
    /**
     * Each i gives different 100-byte contents beginning at byte i, so arrays from different puts
     * never compare equal.
     */
    private fun bytes(i: Int) = ByteArray(100) { (it + i).toByte() }

    @Test
    fun theWindowKeepsTheLatestSegmentsAndDropsTheOldest() {
        val cache = FingerprintCache(30)
        // The 31st put into a window of 30 pushes out index 1, the oldest, and keeps indices 2 to
        // 31.
        for (i in 1..31) cache.put(i, bytes(i), "/live/u/p/101/$i.ts")
        assertNull(cache.get(1, "/live/u/p/101/1.ts"))
        assertArrayEquals(bytes(2), cache.get(2, "/live/u/p/101/2.ts"))
        assertArrayEquals(bytes(31), cache.get(31, "/live/u/p/101/31.ts"))
    }

    @Test
    fun anIndexHeldForAnotherSegmentIsNotHandedOut() {
        val cache = FingerprintCache(30)
        cache.put(2042, bytes(1), "/live/u/p/101/42.ts")
        // The index matches but the path does not, so the bytes held for 42.ts are refused and get
        // gives null.
        assertNull(cache.get(2042, "/live/u/p/101/100042.ts"))
        assertArrayEquals(bytes(1), cache.get(2042, "/live/u/p/101/42.ts"))
    }
}
