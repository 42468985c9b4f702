// Stand-in for org.webrtc (Android-only natives): PeerConnectionFactory, with only the calls
// app.p2p.WebRtcEngine makes. It builds PeerConnection stand-ins that never connect.
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor(private val options: Options?) {

    class Options

    class InitializationOptions private constructor(val enableInternalTracer: Boolean) {
        class Builder internal constructor(private val context: Context) {
            private var enableInternalTracer = false

            fun setEnableInternalTracer(enable: Boolean): Builder = apply { enableInternalTracer = enable }

            fun createInitializationOptions(): InitializationOptions = InitializationOptions(enableInternalTracer)
        }

        companion object {
            @JvmStatic
            fun builder(context: Context): Builder = Builder(context)
        }
    }

    class Builder internal constructor() {
        private var options: Options? = null

        fun setOptions(options: Options): Builder = apply { this.options = options }

        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory(options)
    }

    fun createPeerConnection(
        configuration: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(configuration, observer)

    fun dispose() {}

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
