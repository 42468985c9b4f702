// Stand-in for org.webrtc (Android-only natives): MediaStream, only named in PeerConnection.Observer
// (the app sends no media).
package org.webrtc

/**
 * Empty here, unlike Android's MediaStream, which exposes an id and its audio and video track
 * lists.
 */
class MediaStream
