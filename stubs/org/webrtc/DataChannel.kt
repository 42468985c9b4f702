// Stand-in for org.webrtc (Android-only natives): DataChannel, with Init, Buffer, State and
// Observer as app.p2p.WebRtcEngine uses them. The channel never opens, so send() returns false.
package org.webrtc

import java.nio.ByteBuffer

class DataChannel internal constructor(private val label: String, private val init: Init) {

    class Init {
        @JvmField var ordered: Boolean = true
        @JvmField var maxRetransmits: Int = -1
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(amount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    private var observer: Observer? = null
    private var state = State.CONNECTING

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun state(): State = state

    fun bufferedAmount(): Long = 0L

    fun send(buffer: Buffer): Boolean = false

    fun close() {
        state = State.CLOSED
    }

    fun dispose() {
        observer = null
    }
}
