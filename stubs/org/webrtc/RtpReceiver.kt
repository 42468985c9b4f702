// Stand-in for org.webrtc (Android-only natives): RtpReceiver, only named in
// PeerConnection.Observer.onAddTrack (the app sends no media).
package org.webrtc

/**
 * Empty here, unlike Android's RtpReceiver, which exposes its track, id and parameters.
 */
class RtpReceiver
