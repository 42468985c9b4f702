// Stand-in for org.webrtc (Android-only natives): IceCandidate, the fields app.p2p.WebRtcEngine
// reads and writes; PeerConnection turns it into webrtc-java's RTCIceCandidate and back.
package org.webrtc

/**
 * Android's IceCandidate also carries serverUrl and adapterType, which this stub lacks.
 */
class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
