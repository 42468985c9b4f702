package app.p2p

/**
 * Not a data class, so equality is by reference.
 */
class PeerData(val data: ByteArray, val peerId: String, val enabled: Boolean)
