// Part of the stand-in for org.webrtc (Android-only natives): keeps a webrtc-java native object from
// being freed while another thread is still inside a call on it (the app closes peers on its own
// executor while the signalling thread may be setting them up). As a released object on Android
// refuses calls, a call after the release here does nothing and returns its default.
package org.webrtc

import java.util.concurrent.atomic.AtomicInteger

internal class NativeHandle {
    private val inFlight = AtomicInteger()
    @Volatile private var released = false

    fun <T> call(default: T, block: () -> T): T {
        inFlight.incrementAndGet()
        try {
            return if (released) default else block()
        } finally {
            inFlight.decrementAndGet()
        }
    }

    /** Runs [free] once, after the calls already under way have returned (waiting 2 s at most). */
    fun release(free: () -> Unit) {
        synchronized(this) {
            if (released) return
            released = true
        }
        val end = System.currentTimeMillis() + 2_000
        while (inFlight.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(1)
        free()
    }
}
