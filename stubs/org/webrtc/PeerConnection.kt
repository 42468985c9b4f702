// Stand-in for org.webrtc (Android-only natives): PeerConnection, with its configuration, ICE
// server, state enums and observer as app.p2p.WebRtcEngine uses them. SDP work is answered with a
// failure, because there is no native engine behind it.
package org.webrtc

class PeerConnection internal constructor(
    private val configuration: RTCConfiguration,
    private val observer: Observer,
) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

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
        @JvmField var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var bundlePolicy: BundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy: RtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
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

    var remoteDescription: SessionDescription? = null
        private set

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel? = DataChannel(label, init)

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        observer.onCreateFailure(NO_ENGINE)
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        observer.onCreateFailure(NO_ENGINE)
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetFailure(NO_ENGINE)
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetFailure(NO_ENGINE)
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = false

    fun close() {}

    fun dispose() {}

    private companion object {
        const val NO_ENGINE = "org.webrtc stand-in: no native WebRTC engine"
    }
}
