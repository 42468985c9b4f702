/*
 * Keeps byte arrays per segment index in an LRU cache whose limit counts entries, with each entry
 * tagged by a fingerprint string. put skips empty arrays, and get returns the data only when the
 * fingerprints agree or either one is empty.
 */
package app.p2p

import android.util.LruCache

class FingerprintCache(size: Int) {
    class Entry(val fingerprint: String, val data: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Entry) return false
            return fingerprint == other.fingerprint && data === other.data
        }
        override fun hashCode(): Int =
            31 * fingerprint.hashCode() + data.contentHashCode()

        override fun toString(): String = "Entrada(huella=$fingerprint, datos=${data.contentToString()})"

    }

    private class EntryLruCache(maxSize: Int) : LruCache<Int, Entry>(maxSize) {
        /**
         * Each entry weighs 1, so maxSize is an entry count and not a byte total.
         */
        override fun sizeOf(key: Int, value: Entry): Int = 1
    }

    private val cache = EntryLruCache(size)

    fun get(segIdx: Int, fingerprint: String): ByteArray? {
        val entry = cache.get(segIdx) ?: return null
        // An empty fingerprint on either side matches anything: stored "a" with request "" returns
        // data, while "a" against "b" returns null.
        return if (fingerprint.isEmpty() || entry.fingerprint.isEmpty() || entry.fingerprint == fingerprint) {
            entry.data
        } else {
            null
        }
    }

    /** Keys currently held in the cache, in ascending order. */
    fun snapshot(): List<Int> = cache.snapshot().keys.toList().sorted()

    fun put(segIdx: Int, data: ByteArray, fingerprint: String) {
        if (data.isNotEmpty()) {
            cache.put(segIdx, Entry(fingerprint, data))
        }
    }

    fun clear() = cache.evictAll()
}
