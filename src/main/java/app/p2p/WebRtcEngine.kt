package app.p2p

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Motor WebRTC: gestiona 1 PeerConnection por dispositivo remoto.
 *
 * Protocolo de datos sobre DataChannel:
 *
 *   Quien PIDE un segmento envía un mensaje de texto con su tipo y `"seq"`.
 *
 *   El vecino responde con frames binarios. Formato de cada frame:
 *     [4B seq][4B chunkIdx][4B totalChunks][...payload...]
 *
 *   El receptor reensambla los chunks en orden antes de completar la petición.
 *   Si el vecino no tiene el segmento, responde con un NACK de texto.
 */
class WebRtcEngine(
    context: Context,
    private val listener: PeerEvents,
    private val maxPeers: Int,
) {
    private val TAG = "WebRtcEngine"

    // Hilo único con nombre para cerrar conexiones y liberar la fábrica nativa.
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "webrtc-liberador").apply { isDaemon = true }
    }
    private val factory: PeerConnectionFactory

    // ── Estado por conexión ─────────────────────────────────────────────

    private val peerConnections = ConcurrentHashMap<String, PeerConnection>()
    private val dataChannels    = ConcurrentHashMap<String, DataChannel>()
    /**
     * Keyed "peerId:seq". segmentChunks uses the same keys.
     */
    private val pendingRequests = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()

    /**
     * Per-peer candidates that arrived before the remote description was set.
     */
    private val pendingCandidates = ConcurrentHashMap<String, CopyOnWriteArrayList<IceCandidate>>()

    // ── Reensamblado de segmentos grandes ────────────────────────────────

    private class ReassemblyBuffer(val total: Int) {
        val chunks = arrayOfNulls<ByteArray>(total)
        var received = 0
    }

    private val segmentChunks = ConcurrentHashMap<String, ReassemblyBuffer>()

    /**
     * The factory can only be built after initialize() has run.
     */
    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        factory = PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options())
            .createPeerConnectionFactory()
    }

    companion object {
        private val DATA_CHANNEL_LABEL = ProtocolMessages.dataChannelLabel()

        // Caracteres del identificador remoto que se muestran en los logs.
        const val SHORT_ID_LENGTH = 8

        private fun buildIceServers(): List<PeerConnection.IceServer> {
            val res = mutableListOf<PeerConnection.IceServer>()
            for (url in IceConfig.STUN_SERVERS) {
                res.add(
                    PeerConnection.IceServer.builder(url).createIceServer()
                )
            }
            // Servidores con credenciales, sólo si la configuración sigue vigente
            val credentials = IceConfig.getIfFresh() ?: return res
            val turn = credentials.urls.map { url ->
                PeerConnection.IceServer.builder(url)
                    .setUsername(credentials.usuario)
                    .setPassword(credentials.clave)
                    .createIceServer()
            }
            return res + turn
        }
    }

    /**
     * Peer closes are queued on the single executor thread before factory disposal, so dispose
     * always runs after them. shutdown() still runs queued tasks, but any later executor.execute
     * throws RejectedExecutionException.
     */
    fun close() {

        closeAllPeers()

        // Cancelling the deferreds makes any requestSegment still waiting return null, unless its
        // own coroutine was cancelled.
        for (d in pendingRequests.values) d.cancel()
        pendingRequests.clear()
        pendingCandidates.clear()
        segmentChunks.clear()
        // La fábrica se libera en el hilo del executor, después de los cierres ya encolados.
        executor.execute {
            val disposeError = runCatching { factory.dispose() }.exceptionOrNull()
            if (disposeError != null) Log.w(TAG, "No se pudo liberar la fábrica WebRTC: ${disposeError.message}")
        }
        executor.shutdown()
    }

    // ── Pedido de segmento a un vecino ─────────────────────────────────

    /**
     * Solicita el segmento [seq] al peer [peerId] y espera su respuesta por el DataChannel.
     *
     * Envía la petición por el canal y espera hasta 2 s la recepción completa de los frames
     * binarios (reensamblados si el segmento se fragmentó). Una respuesta vacía (NACK) se
     * interpreta como "no tengo el segmento" y devuelve `null`.
     *
     * @param peerId identificador del vecino al que se pide el segmento.
     * @param seq número de segmento a solicitar.
     * @return el contenido binario del segmento, o `null` si el canal no está abierto, falla el
     *   envío, expira el tiempo o el peer lo niega. Si se cancela la coroutine que llama, la
     *   cancelación se propaga.
     */
    suspend fun requestSegment(peerId: String, seq: Int): ByteArray? {
        val dc = dataChannels[peerId] ?: return null
        if (dc.state() != DataChannel.State.OPEN) return null

        val key = "$peerId:$seq"
        // Un pedido anterior del mismo segmento al mismo peer se cancela y se sustituye.
        pendingRequests.remove(key)?.cancel()
        val deferred = CompletableDeferred<ByteArray>()
        pendingRequests[key] = deferred

        val request = "{\"type\":\"${ProtocolMessages.requestType()}\",\"seq\":$seq}".toByteArray(Charsets.UTF_8)
        // When send() returns false no reply will come, so the entry is removed instead of waiting
        // out the timeout.
        if (!dc.send(DataChannel.Buffer(ByteBuffer.wrap(request), false))) {
            pendingRequests.remove(key)
            return null
        }

        // Si la cancelación viene de quien llama, ensureActive() la relanza.
        val result = try {
            // After 2000 ms without a complete response the result is null.
            withTimeoutOrNull(2000L) { deferred.await() }
        } catch (ce: CancellationException) {
            // This catch sees both the caller's cancellation and the cancellation of the deferred
            // by closePeer, close or a replacing request. ensureActive() rethrows only in the
            // first case; otherwise the result is null.
            coroutineContext.ensureActive()
            null
        }
        // Both maps are cleared whatever the outcome, unless a newer request for the same key has
        // replaced this one. handleMessage stores chunks only while a pending request exists, so
        // late frames are then dropped.
        pendingRequests.remove(key, deferred)
        if (!pendingRequests.containsKey(key)) segmentChunks.remove(key)

        // An empty array is the NACK marker set in handleMessage.
        if (result != null && result.isEmpty()) return null
        return result
    }

    fun isChannelOpen(peerId: String): Boolean =
        dataChannels[peerId]?.state() == DataChannel.State.OPEN

    /**
     * Difunde un mensaje de confirmación (ACK) a todos los canales de datos en estado `OPEN`.
     *
     * Envía el ACK con `"seq"` como texto a cada peer; los fallos de envío por canal se ignoran.
     *
     * @param seq número de segmento confirmado.
     */
    fun broadcastAck(seq: Int) {
        if (dataChannels.isEmpty()) return
        val bytes = "{\"type\":\"${ProtocolMessages.ackType()}\",\"seq\":$seq}".toByteArray(Charsets.UTF_8)
        for (dc in dataChannels.values) {
            if (dc.state() != DataChannel.State.OPEN) continue
            runCatching {
                dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
            }
        }
    }

    /**
     * Cierra todas las conexiones WebRTC activas liberando canales y conexiones.
     */
    fun closeAllPeers() {
        for (id in peerConnections.keys.toList()) {
            closePeer(id)
        }
    }

    /**
     * Cierra la conexión con un vecino concreto liberando sus recursos asociados.
     *
     * Cancela las peticiones pendientes de ese peer, descarta los candidatos ICE en cola y los
     * reensamblados a medias, y cierra/dispose del `DataChannel` y del `PeerConnection` en el
     * executor ignorando los errores. Es idempotente.
     *
     * @param id identificador del peer cuya conexión se cierra.
     */
    fun closePeer(id: String) {
        // Keys are "peerId:seq", and the ':' in the prefix keeps one id from matching another id
        // that merely starts with it.
        val entries = pendingRequests.entries.filter { it.key.startsWith("$id:") }
        for ((k, d) in entries) { d.cancel(); pendingRequests.remove(k) }
        pendingCandidates.remove(id)
        segmentChunks.keys.filter { it.startsWith("$id:") }.forEach { segmentChunks.remove(it) }
        val dc = dataChannels.remove(id)
        val pc = peerConnections.remove(id)
        // Both maps were already empty for this id, which makes repeated calls no-ops.
        if (dc == null && pc == null) {
            return
        }
        // Each close runs before its dispose, on the executor thread rather than the calling
        // thread. Errors are swallowed.
        executor.execute {
            runCatching { dc?.close() }
            runCatching { dc?.dispose() }
            runCatching { pc?.close() }
            runCatching { pc?.dispose() }
        }
    }

    // ── Iniciar conexión con un vecino nuevo ───────────────────────────

    /**
     * Inicia la conexión hacia el peer [remoteId] creando su `PeerConnection` y el `DataChannel`.
     *
     * Crea la conexión con la configuración ICE del motor y un `DataChannel` ordenado, e inicia
     * el intercambio SDP (offer/answer) delegado en [PeerEvents]. No hace nada si el peer ya
     * está conectado. Cumple el límite de [maxPeers] rechazando conexiones nuevas al alcanzarlo.
     * Los errores al crear el `PeerConnection` se registran por log.
     *
     * @param remoteId identificador del peer al que se conecta.
     */
    fun connectTo(remoteId: String) {
        if (peerConnections.containsKey(remoteId)) {
            return
        }
        // The count includes connections still negotiating.
        if (peerConnections.size >= maxPeers) {
            Log.d(
                TAG,
                "Límite de $maxPeers conexiones alcanzado, ignorando ${remoteId.take(SHORT_ID_LENGTH)}"
            )
            return
        }

        val pc = createPeerConnection(remoteId)
        if (pc == null) {
            Log.e(TAG, "No se pudo crear PeerConnection con $remoteId")
            return
        }
        // The connection is registered before the offer goes out, so an answer or candidate that
        // arrives finds it.
        peerConnections[remoteId] = pc

        val dcInit = DataChannel.Init().apply {
            ordered = true
            // -1 leaves the retransmit limit unset, so the channel is reliable as well as ordered.
            maxRetransmits = -1
        }
        val dc = pc.createDataChannel(DATA_CHANNEL_LABEL, dcInit)
        if (dc != null) {
            dataChannels[remoteId] = dc
            dc.registerObserver(DataChannelObserver(remoteId, dc))
            // The state is checked after the observer is registered, so an OPEN reached earlier is
            // not missed. onDataChannelOpen can then fire more than once.
            notifyIfOpen(remoteId, dc)
        }

        // The offer is sent without waiting for onSetSuccess. A local-description failure is only
        // logged.
        pc.createOffer(newSdpObserver(onCreateSuccess = { sdp ->
            pc.setLocalDescription(newSdpObserver(onFailure = { error ->
                Log.e(TAG, "setLocalDesc error[$remoteId]: $error")
            }), sdp)
            listener.sendOffer(remoteId, sessionDescriptionToJson(sdp))
            Log.d(TAG, "Offer enviado a ${remoteId.take(SHORT_ID_LENGTH)}")
        }, onFailure = { error ->
            Log.e(TAG, "createOffer error[$remoteId]: $error")
        }), MediaConstraints())


    }

    fun addRemoteCandidate(fromId: String, candidateJson: JSONObject) {
        // Missing fields become "" for strings and 0 for sdpMLineIndex.
        val candidate = IceCandidate(
            candidateJson.optString("sdpMid"),
            candidateJson.optInt("sdpMLineIndex"),
            candidateJson.optString("candidate"),
        )
        val pc = peerConnections[fromId]
        // Candidates can be added only after the remote description is set. Candidates for unknown
        // peers are dropped.
        if (pc != null && pc.remoteDescription != null) {
            pc.addIceCandidate(candidate)
        } else if (pc != null) {
            // Encolar hasta que la descripción remota esté lista
            val queue = pendingCandidates.getOrPut(fromId) { CopyOnWriteArrayList() }
            // Each peer queues at most 128 candidates, and later ones are discarded.
            if (queue.size < 128) queue.add(candidate)
        }
    }

    /**
     * Procesa el SDP answer del peer [fromId] para completar el handshake de conexión.
     *
     * Aplica el answer como descripción remota y, tras el éxito, vuelca los candidatos ICE que
     * llegaron antes de la descripción remota (cola `pendingCandidates`). No hace nada si no
     * existe la conexión.
     *
     * @param fromId identificador del peer que envió el answer.
     * @param answerJson descripción SDP del answer en formato JSON.
     */
    fun handleAnswer(fromId: String, answerJson: JSONObject) {
        val pc = peerConnections[fromId] ?: return
        val desc = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(answerJson.optString("type")),
            answerJson.optString("sdp"),
        )
        pc.setRemoteDescription(newSdpObserver(onSetSuccess = {
            // Drenar candidatos pendientes
            pendingCandidates.remove(fromId)?.forEach { pc.addIceCandidate(it) }
        }), desc)
    }

    // ── Recibir offer de un vecino que quiere conectarse ───────────────

    fun handleOffer(fromId: String, offerJson: JSONObject) {
        // The limit applies only to new peers. An offer from a peer already in the map passes.
        if (!peerConnections.containsKey(fromId) && peerConnections.size >= maxPeers) { Log.d(TAG, "Límite de $maxPeers alcanzado, rechazando offer de ${fromId.take(SHORT_ID_LENGTH)}"); return }
        if (!peerConnections.containsKey(fromId)) {
            createPeerConnection(fromId)?.let { peerConnections[fromId] = it }
        }
        // Null when createPeerConnection failed.
        val pc = peerConnections[fromId] ?: return

        val desc = SessionDescription(
            SessionDescription.Type.fromCanonicalForm(offerJson.optString("type")),
            offerJson.optString("sdp"),
        )
        pc.setRemoteDescription(newSdpObserver(onSetSuccess = {
            // Drenar candidatos pendientes
            pendingCandidates.remove(fromId)?.forEach { pc.addIceCandidate(it) }
            
            pc.createAnswer(newSdpObserver(onCreateSuccess = { answer ->
                pc.setLocalDescription(emptySdpObserver(), answer)
                listener.sendAnswer(fromId, sessionDescriptionToJson(answer))
                Log.d(TAG, "Answer enviado a ${fromId.take(SHORT_ID_LENGTH)}")
            }, onFailure = { error ->
                Log.e(TAG, "createAnswer error[$fromId]: $error")
            }), MediaConstraints())
        }, onFailure = { error ->
            Log.e(TAG, "setRemoteOffer error[$fromId]: $error")
        }), desc)
    }

    private fun notifyIfOpen(remoteId: String, dc: DataChannel) {
        // Any exception while reading the state counts as not open.
        val state = runCatching { dc.state() }.getOrNull()
        if (state == DataChannel.State.OPEN) {
            listener.onDataChannelOpen(remoteId)
        }
    }

    /**
     * Crea y configura un `PeerConnection` para el peer [remoteId].
     *
     * Establece el plan SDP unificado, bundle equilibrado y rtcp-mux obligatorio, y registra un
     * observador que propaga los candidatos ICE locales al módulo de señalización, informa de
     * los cambios de estado de la conexión y acepta los `DataChannel` entrantes.
     *
     * @param remoteId identificador del peer con el que se establece la conexión.
     * @return la `PeerConnection` creada, o `null` si la construcción falla.
     */
    private fun createPeerConnection(remoteId: String): PeerConnection? {
        // ICE servers are rebuilt for each connection, so credential freshness is checked every
        // time.
        val config = PeerConnection.RTCConfiguration(buildIceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.BALANCED
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        var self: PeerConnection? = null
        return factory.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                val json = JSONObject().apply {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }
                listener.sendIceCandidate(remoteId, json)
            }
            override fun onDataChannel(dc: DataChannel) {
                Log.d(TAG, "DataChannel recibido de ${remoteId.take(SHORT_ID_LENGTH)}")
                // An incoming channel replaces any channel already stored for this peer.
                dataChannels[remoteId] = dc
                dc.registerObserver(
                    DataChannelObserver(remoteId, dc)
                )
                notifyIfOpen(remoteId, dc)
            }
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {
                Log.d(TAG, "PC[$remoteId] listener: $state")
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                Log.d(TAG, "PC[$remoteId] state: $newState")
                // Only FAILED and CLOSED release the peer. Other states are just logged. A late close of
                // a connection already replaced under this id leaves the newer one alone.
                if ((newState == PeerConnection.PeerConnectionState.FAILED || newState == PeerConnection.PeerConnectionState.CLOSED) &&
                    peerConnections[remoteId].let { it == null || it === self }) {
                    try { closePeer(remoteId) } catch (e: Exception) {
                        Log.e(TAG, "Error cerrando PC[$remoteId]: ${e.message}")
                    }
                }
            }
            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                Log.d(TAG, "PC[$remoteId] ICE conn: $newState")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                Log.d(TAG, "PC[$remoteId] ICE gather: $state")
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: org.webrtc.MediaStream?) {}
            override fun onRemoveStream(stream: org.webrtc.MediaStream?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out org.webrtc.MediaStream>?) {}
        }).also { self = it }
    }

    private fun sessionDescriptionToJson(sdp: SessionDescription): JSONObject = JSONObject().apply {
        put("type", sdp.type.canonicalForm())
        put("sdp", sdp.description)
    }

    // Observador SDP que delega en callbacks opcionales; ambos fallos van a onFailure.
    private fun newSdpObserver(
        onCreateSuccess: ((SessionDescription) -> Unit)? = null,
        onSetSuccess: (() -> Unit)? = null,
        onFailure: ((String) -> Unit)? = null,
    ): SdpObserver = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            onCreateSuccess?.invoke(sdp)
        }

        override fun onSetSuccess() {
            onSetSuccess?.invoke()
        }

        override fun onCreateFailure(e: String) {
            onFailure?.invoke(e)
        }

        override fun onSetFailure(e: String) {
            onFailure?.invoke(e)
        }
    }

    private fun emptySdpObserver() = newSdpObserver()

    private inner class DataChannelObserver(private val remoteId: String, private val dc: DataChannel) : DataChannel.Observer {
        override fun onBufferedAmountChange(amount: Long) {}
        override fun onMessage(buffer: DataChannel.Buffer) { handleMessage(remoteId, buffer) }
        override fun onStateChange() {
            val state = dc.state()
            Log.d(TAG, "DC[${remoteId.take(SHORT_ID_LENGTH)}] → $state")
            when (state) {
                DataChannel.State.OPEN -> listener.onDataChannelOpen(remoteId)
                // Both CLOSING and CLOSED report a close, so onDataChannelClosed may arrive twice per
                // channel; a channel already replaced for this peer reports none.
                DataChannel.State.CLOSED, DataChannel.State.CLOSING ->
                    if (dataChannels[remoteId].let { it == null || it === dc }) listener.onDataChannelClosed(remoteId)
                else -> {}
            }
        }
    }

    private fun handleMessage(remoteId: String, buffer: DataChannel.Buffer) {
        if (buffer.binary) {
            // ── Respuesta binaria (con o sin fragmentación) ──
            val bytes = ByteArray(buffer.data.remaining())
            buffer.data.get(bytes)
            // Shorter frames lack a full header and are dropped.
            if (bytes.size < 12) return
            
            val seq = readInt(bytes, 0)
            val chunkIdx = readInt(bytes, 4)
            val total = readInt(bytes, 8)

            val payload = bytes.copyOfRange(12, bytes.size)

            val key = "$remoteId:$seq"
            // A total of 0 or 1 skips reassembly and completes the request with the payload
            // directly. An empty payload makes requestSegment return null, just like a NACK.
            if (total <= 1) {
                // Segmento de un solo frame
                pendingRequests[key]?.complete(payload)
                return
            }

            // The 2048 cap bounds the slot array a peer can make us allocate. At 16384 bytes per
            // chunk that is at most 32 MiB per segment.
            if (total > 2048 || chunkIdx < 0 || chunkIdx >= total) return      // validación ante datos corruptos
            // Sin petición pendiente para este segmento no se guarda nada: evita acumular
            // buffers de reensamblado por respuestas tardías.
            if (!pendingRequests.containsKey(key)) return

            val buf = segmentChunks.getOrPut(key) { ReassemblyBuffer(total) }
            // A frame whose total disagrees with the existing buffer discards the partial data.
            // The next frame for this key starts a fresh buffer.
            if (buf.total != total) {
                segmentChunks.remove(key)
                return
            }

            // Slot writes, the received counter and the completion check all happen under the
            // buffer's lock. A duplicate chunk index is stored once and counted once.
            synchronized(buf) {
                if (buf.chunks[chunkIdx] == null) {
                    buf.chunks[chunkIdx] = payload
                    buf.received++
                }
                if (buf.received == buf.total) {
                    segmentChunks.remove(key)
                    val full = concatChunks(buf.chunks)
                    pendingRequests[key]?.complete(full)
                }
            }

        } else {
            // ── Mensaje de control (texto/JSON) ──
            val text = Charsets.UTF_8.decode(buffer.data).toString()
            try {
                val json = JSONObject(text)
                when (json.optString("type")) {
                    ProtocolMessages.requestType() -> {
                        val seq = json.optInt("seq")
                        // A NACK ends the requester's wait at once instead of leaving it to hit
                        // the 2 s timeout.
                        if (!listener.isSharingAllowed()) {
                            Log.d(TAG,"Seg $seq solicitado por ${remoteId.take(SHORT_ID_LENGTH)} — red lenta, no se comparte")
                            sendNack(remoteId, seq)
                            return
                        }
                        val segment = listener.getSegmentBytes(seq)
                        if (segment == null) {
                            sendNack(remoteId, seq)
                            return
                        }
                        val dc = dataChannels[remoteId] ?: return
                        // Cola de envío saturada: se responde NACK en vez de encolar más datos.
                        if (dc.bufferedAmount() > 4_194_304L) {
                            Log.d(TAG,"Seg $seq no servido a ${remoteId.take(SHORT_ID_LENGTH)}: " +
                                    "cola de envío llena")
                            sendNack(remoteId, seq)
                            return
                        }
                        // Si algún frame no se pudo enviar, se avisa con NACK.
                        val okSend = sendChunks(dc, seq, segment)
                        if (okSend) {
                            listener.countSharedSegment()
                            Log.d(TAG,"Seg $seq enviado a ${remoteId.take(SHORT_ID_LENGTH)} (${segment.size}B en trozos)")
                        } else {
                            Log.w(TAG,"Seg $seq: envío incompleto a ${remoteId.take(SHORT_ID_LENGTH)}")
                            sendNack(remoteId, seq)
                        }
                    }
                    ProtocolMessages.ackType() -> {
                        // The -1 default filters out ACKs with no seq.
                        val seq = json.optInt("seq", -1)
                        if (seq >= 0) listener.registerPeerSegment(remoteId, seq)
                    }

                    ProtocolMessages.nackType() -> {
                        // A missing seq reads as 0.
                        val seq = json.optInt("seq")
                        val key = "$remoteId:$seq"
                        // Una respuesta vacía indica a requestSegment que el peer no tiene el segmento.
                        pendingRequests[key]?.complete(ByteArray(0))
                        // The deferred is completed before removal, so a waiting requestSegment
                        // still receives the empty result.
                        pendingRequests.remove(key)
                        Log.d(TAG,"NACK de ${remoteId.take(SHORT_ID_LENGTH)} para seg $seq")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG,"Error en mensaje DC: ${e.message}")
            }
        }
    }

    private fun sendNack(remoteId: String, seq: Int) {
        val dc = dataChannels[remoteId] ?: return
        // NACK es best effort: los fallos de envío se ignoran.
        runCatching {
            val bytes = "{\"type\":\"${ProtocolMessages.nackType()}\",\"seq\":$seq}".toByteArray(Charsets.UTF_8)
            dc.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
        }
    }

    private fun sendChunks(dc: DataChannel, seq: Int, data: ByteArray): Boolean {
        // An empty segment sends no frames and returns false, so the requester gets a NACK.
        if (data.isEmpty()) return false
        
        // This is a ceiling division into 16384-byte frames. For example, 40000 bytes give (40000
        // + 16383) / 16384 = 3 frames of 16384, 16384 and 7232 bytes.
        val total = (data.size + 16384 - 1) / 16384

        var offset = 0
        var chunkIdx = 0
        while (offset < data.size) {
            val end = minOf(offset + 16384, data.size)
            val len = end - offset
            // Each frame holds a 12-byte header followed by at most 16384 payload bytes.
            val frame = ByteArray(12 + len)

            writeInt(frame, 0, seq)
            writeInt(frame, 4, chunkIdx)
            writeInt(frame, 8, total)
            System.arraycopy(data, offset, frame, 12, len)
            // Frames sent before a failure stay sent. The NACK that follows then completes the
            // requester with an empty result.
            val sent = runCatching { dc.send(DataChannel.Buffer(ByteBuffer.wrap(frame), true)) }.getOrDefault(false)
            if (!sent) return false
            offset = end
            chunkIdx++
        }
        return true
    }

    /**
     * Writes big-endian. toByte() keeps only the low 8 bits, so negative values also round-trip
     * through readInt.
     */
    private fun writeInt(b: ByteArray, off: Int, v: Int) {
        b[off]     = (v shr 24).toByte()
        b[off + 1] = (v shr 16).toByte()
        b[off + 2] = (v shr 8).toByte()
        b[off + 3] = v.toByte()
    }

    /**
     * Reads big-endian, matching writeInt. For example, bytes 00 00 01 00 give 256.
     */
    private fun readInt(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or
                ((b[off + 1].toInt() and 0xFF) shl 16) or
                ((b[off + 2].toInt() and 0xFF) shl 8) or
                (b[off + 3].toInt() and 0xFF)

    /**
     * Chunks are joined in index order and null slots are skipped. It is only called once every
     * slot is filled.
     */
    private fun concatChunks(chunks: Array<ByteArray?>): ByteArray {
        val total = chunks.sumOf { it?.size ?: 0 }
        val result = ByteArray(total)
        var offset = 0
        for (chunk in chunks) {
            if (chunk != null) {
                System.arraycopy(chunk, 0, result, offset, chunk.size)
                offset += chunk.size
            }
        }
        return result
    }
}
