// Stand-in for org.webrtc (Android-only natives): MediaConstraints, passed empty to createOffer and
// createAnswer.
package org.webrtc

/**
 * Empty here, unlike Android's MediaConstraints, which holds mandatory and optional key-value
 * lists.
 */
class MediaConstraints
