// Stand-in for org.webrtc (Android-only natives): SessionDescription and its Type with the
// canonical forms ("offer", "answer", ...) used in the signalling JSON; PeerConnection turns it
// into webrtc-java's RTCSessionDescription and back.
package org.webrtc

import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import java.util.Locale

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type(internal val rtc: RTCSdpType) {
        OFFER(RTCSdpType.OFFER), PRANSWER(RTCSdpType.PR_ANSWER), ANSWER(RTCSdpType.ANSWER), ROLLBACK(RTCSdpType.ROLLBACK);

        fun canonicalForm(): String = name.lowercase(Locale.US)

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase(Locale.US))
        }
    }

    internal fun toRtc(): RTCSessionDescription = RTCSessionDescription(type.rtc, description)

    internal companion object {
        fun of(rtc: RTCSessionDescription): SessionDescription =
            SessionDescription(Type.entries.first { it.rtc == rtc.sdpType }, rtc.sdp)
    }
}
