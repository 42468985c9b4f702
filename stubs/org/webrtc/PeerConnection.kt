// Stand-in for org.webrtc (Android-only natives): PeerConnection, with its configuration, ICE
// server, state enums and observer as app.p2p.WebRtcEngine uses them, handing the work to
// webrtc-java's RTCPeerConnection (dev.onvoid.webrtc), whose natives run on this JVM.
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration as RtcConfig
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver

class PeerConnection private constructor() {
    private lateinit var connection: RTCPeerConnection
    private val handle = NativeHandle()

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * Only one URL, a username and a password are kept; Android's IceServer also has a builder
     * taking a URL list, plus TLS and hostname settings.
     */
    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String): Builder = apply { this.username = username }

            fun setPassword(password: String): Builder = apply { this.password = password }

            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        // Data channels only, so every semantics gives the same SDP; webrtc-java speaks Unified Plan.
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var bundlePolicy: BundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy: RtcpMuxPolicy = RtcpMuxPolicy.REQUIRE

        internal fun toRtc(): RtcConfig = RtcConfig().also { c ->
            c.iceServers = iceServers.map { s ->
                RTCIceServer().apply { urls = s.urls; username = s.username; password = s.password }
            }
            c.bundlePolicy = when (bundlePolicy) {
                BundlePolicy.BALANCED -> RTCBundlePolicy.BALANCED
                BundlePolicy.MAXBUNDLE -> RTCBundlePolicy.MAX_BUNDLE
                BundlePolicy.MAXCOMPAT -> RTCBundlePolicy.MAX_COMPAT
            }
            c.rtcpMuxPolicy = RTCRtcpMuxPolicy.valueOf(rtcpMuxPolicy.name)
        }
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dc: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onConnectionChange(newState: PeerConnectionState?)
    }

    val remoteDescription: SessionDescription?
        get() = handle.call(null) { connection.remoteDescription?.let(SessionDescription::of) }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? = handle.call(null) {
        val rtcInit = RTCDataChannelInit().apply {
            ordered = init.ordered
            maxRetransmits = init.maxRetransmits
        }
        connection.createDataChannel(label, rtcInit)?.let(::DataChannel)
    }

    /**
     * The constraints argument is ignored here and in createAnswer, while Android passes the
     * MediaConstraints on to the native offer or answer.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        handle.call(Unit) { connection.createOffer(RTCOfferOptions(), created(observer)) }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        handle.call(Unit) { connection.createAnswer(RTCAnswerOptions(), created(observer)) }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        handle.call(Unit) { connection.setLocalDescription(sdp.toRtc(), set(observer)) }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        handle.call(Unit) { connection.setRemoteDescription(sdp.toRtc(), set(observer)) }
    }

    /**
     * Returns false when webrtc-java throws or after close(), whereas Android returns whatever its
     * native add reports.
     */
    fun addIceCandidate(candidate: IceCandidate): Boolean = handle.call(false) {
        runCatching { connection.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)) }.isSuccess
    }

    /**
     * Here close() releases the handle, so every later call returns its default (null, false or
     * nothing); Android's close() leaves the object usable until dispose().
     */
    fun close() = handle.release { connection.close() }

    // webrtc-java frees the native connection in close().
    fun dispose() {}

    internal companion object {
        fun create(factory: dev.onvoid.webrtc.PeerConnectionFactory, configuration: RTCConfiguration, observer: Observer): PeerConnection? {
            val pc = PeerConnection()
            val rtc = factory.createPeerConnection(configuration.toRtc(), relay(observer)) ?: return null
            pc.connection = rtc
            return pc
        }

        /**
         * onIceCandidatesRemoved and onAddTrack are never called from here, while Android forwards
         * both from its native observer.
         */
        private fun relay(observer: Observer) = object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) =
                observer.onIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp))
            override fun onDataChannel(dataChannel: RTCDataChannel) = observer.onDataChannel(DataChannel(dataChannel))
            override fun onSignalingChange(state: RTCSignalingState) =
                observer.onSignalingChange(SignalingState.valueOf(state.name.replace("PR_ANSWER", "PRANSWER")))
            override fun onConnectionChange(state: RTCPeerConnectionState) =
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name))
            override fun onIceConnectionChange(state: RTCIceConnectionState) =
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))
            override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)
            override fun onIceGatheringChange(state: RTCIceGatheringState) =
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))
            override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
        }

        private fun created(observer: SdpObserver) = object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) = observer.onCreateSuccess(SessionDescription.of(description))
            override fun onFailure(error: String) = observer.onCreateFailure(error)
        }

        private fun set(observer: SdpObserver) = object : SetSessionDescriptionObserver {
            override fun onSuccess() = observer.onSetSuccess()
            override fun onFailure(error: String) = observer.onSetFailure(error)
        }
    }
}
