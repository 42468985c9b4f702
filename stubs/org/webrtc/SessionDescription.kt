// Stand-in for org.webrtc (Android-only natives): SessionDescription and its Type with the
// canonical forms ("offer", "answer", ...) used in the signalling JSON.
package org.webrtc

import java.util.Locale

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase(Locale.US)

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase(Locale.US))
        }
    }
}
