// Stand-in for org.webrtc (Android-only natives): PeerConnectionFactory, with only the calls
// app.p2p.WebRtcEngine makes, handing the work to webrtc-java's PeerConnectionFactory
// (dev.onvoid.webrtc), whose natives (Linux x86_64 and aarch64) load on this JVM. No audio device
// is opened: the app sends no media.
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor() {
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())
    private val handle = NativeHandle()

    class Options

    class InitializationOptions private constructor(val enableInternalTracer: Boolean) {
        class Builder internal constructor(private val context: Context) {
            private var enableInternalTracer = false

            /**
             * The tracer flag is stored but never read, whereas Android starts its internal tracer
             * when it is set.
             */
            fun setEnableInternalTracer(enable: Boolean): Builder = apply { enableInternalTracer = enable }

            fun createInitializationOptions(): InitializationOptions = InitializationOptions(enableInternalTracer)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        /**
         * The options are dropped here; Android's factory applies them, such as the network ignore
         * mask and disabling encryption or the network monitor.
         */
        fun setOptions(options: Options): Builder = this

        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createPeerConnection(
        configuration: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = handle.call(null) { PeerConnection.create(factory, configuration, observer) }

    fun dispose() = handle.release { factory.dispose() }

    companion object {
        // webrtc-java loads its natives when its factory class is first used.
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
