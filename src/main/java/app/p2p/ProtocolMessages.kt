package app.p2p

/**
 * Etiqueta del DataChannel y tipos de los mensajes de control (texto JSON `{"type", "seq"}`)
 * que usa [WebRtcEngine] entre vecinos.
 */
object ProtocolMessages {
    /** Etiqueta del DataChannel de segmentos. */
    fun dataChannelLabel(): String = "segments"

    /** Petición de un segmento. */
    fun requestType(): String = "request"

    /** Confirmación: quien la envía ya tiene el segmento. */
    fun ackType(): String = "ack"

    /** Negativa: el vecino no sirve el segmento pedido. */
    fun nackType(): String = "nack"
}
