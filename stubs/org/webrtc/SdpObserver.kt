// Stand-in for org.webrtc (Android-only natives): SdpObserver, the callbacks of the SDP operations.
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String)
    fun onSetFailure(e: String)
}
