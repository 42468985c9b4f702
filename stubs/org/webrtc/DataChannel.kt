// Stand-in for org.webrtc (Android-only natives): DataChannel, with Init, Buffer, State and
// Observer as app.p2p.WebRtcEngine uses them, handing the work to webrtc-java's RTCDataChannel
// (dev.onvoid.webrtc), whose natives run on this JVM.
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import java.nio.ByteBuffer

/**
 * Android's DataChannel.Init also has maxRetransmitTimeMs, protocol, negotiated and id; only
 * ordered and maxRetransmits exist here, with the same defaults.
 */
class DataChannel internal constructor(private val channel: RTCDataChannel) {
    private val handle = NativeHandle()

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

    fun registerObserver(observer: Observer) = handle.call(Unit) {
        channel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
            override fun onStateChange() = observer.onStateChange()
            override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
        })
    }

    /**
     * After dispose this returns CLOSED, whereas Android's DataChannel throws
     * IllegalStateException.
     */
    fun state(): State = handle.call(State.CLOSED) { State.valueOf(channel.state.name) }

    fun bufferedAmount(): Long = handle.call(0L) { channel.bufferedAmount }

    /** False when the channel refuses the message (not open, or its send queue is full). */
    fun send(buffer: Buffer): Boolean =
        handle.call(false) { runCatching { channel.send(RTCDataChannelBuffer(buffer.data, buffer.binary)) }.isSuccess }

    fun close() = handle.call(Unit) { channel.close() }

    fun dispose() = handle.release {
        channel.unregisterObserver()
        channel.dispose()
    }
}
