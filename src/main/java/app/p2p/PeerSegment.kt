/*
 * Carries one segment's bytes, the peer id and a needsCheck flag.
 */
package app.p2p

class PeerSegment(val data: ByteArray, val peerId: String, val needsCheck: Boolean)
