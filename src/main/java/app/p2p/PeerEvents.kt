package app.p2p

import org.json.JSONObject

/**
 * Lo que el motor WebRTC ([WebRtcEngine]) pide o avisa a quien lo usa ([P2PManager]):
 * señalización SDP/ICE por el tracker, apertura y cierre de DataChannels y segmentos
 * pedidos, servidos o confirmados por los vecinos.
 */
interface PeerEvents {
    /** Envía el offer SDP al peer [targetId] a través del tracker. */
    fun sendOffer(targetId: String, offer: JSONObject)

    /** Envía el answer SDP al peer [targetId] a través del tracker. */
    fun sendAnswer(targetId: String, answer: JSONObject)

    /** Envía un candidato ICE local al peer [targetId] a través del tracker. */
    fun sendIceCandidate(targetId: String, candidate: JSONObject)

    /** El DataChannel con [peerId] quedó abierto (puede llegar más de una vez). */
    fun onDataChannelOpen(peerId: String)

    /** El DataChannel con [peerId] se cierra o se cerró (puede llegar más de una vez). */
    fun onDataChannelClosed(peerId: String)

    /** Bytes del segmento [segIdx] para servirlo a un vecino, o null si no se tiene. */
    fun getSegmentBytes(segIdx: Int): ByteArray?

    /** Un segmento se envió completo a un vecino. */
    fun countSharedSegment()

    /** Si la red actual permite compartir segmentos con los vecinos. */
    fun isSharingAllowed(): Boolean

    /** El vecino [peerId] confirmó (ACK) que tiene el segmento [segIdx]. */
    fun registerPeerSegment(peerId: String, segIdx: Int)
}
