package app.p2p

/**
 * Nombres de los eventos Socket.IO del tracker P2P y del espacio de nombres donde viven.
 */
object SocketEvents {
    /** Espacio de nombres Socket.IO del tracker: va detrás de la URL del tracker. */
    fun namespace(): String = "/p2p"

    /** Registro en un canal; el tracker responde por ack con peerId, peers, turn, nodoSugerido. */
    fun register(): String = "register"

    /** Lista periódica de segmentos disponibles. */
    fun announce(): String = "announce"

    /** Salida del canal actual. */
    fun leave(): String = "leave"

    /** Offer SDP hacia/desde otro peer. */
    fun offer(): String = "offer"

    /** Answer SDP hacia/desde otro peer. */
    fun answer(): String = "answer"

    /** Candidato ICE hacia/desde otro peer. */
    fun candidate(): String = "candidate"

    /** Un peer nuevo entró en el canal. */
    fun peerJoined(): String = "peer-joined"

    /** Un peer salió del canal. */
    fun peerLeft(): String = "peer-left"

    /** Aviso al tracker de un segmento recibido de un peer. */
    fun segmentReceived(): String = "segment-received"

    /** Denuncia al tracker de un peer cuyo segmento no coincidía con el CDN. */
    fun reportPeer(): String = "report-peer"

    /** Petición de configuración TURN; el tracker responde por ack con turn. */
    fun turnRequest(): String = "turn-request"
}
