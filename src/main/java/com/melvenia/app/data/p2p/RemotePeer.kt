/*
 * Holds a remote peer's id, its segment numbers and a last-seen time.
 */
package com.melvenia.app.data.p2p

data class RemotePeer(
    val peerId: String,
    val segments: List<Int>,
    val lastSeen: Long
)
