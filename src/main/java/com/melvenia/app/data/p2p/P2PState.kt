package com.melvenia.app.data.p2p

/**
 * Estado del motor P2P.
 */
data class P2PState(
    val connected: Boolean = false,
    val myPeerId: String = "",
    val channelId: String = "",
    val peerCount: Int = 0,
    val webrtcPeers: Int = 0,
    val segmentsFromPeers: Int = 0,
    val segmentsFromServer: Int = 0,
    val segmentsSharedToPeers: Int = 0,
    val isSharingAllowed: Boolean = true
)
