package app.p2p

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import app.p2p.WebRtcEngine.Companion.SHORT_ID_LENGTH
import com.melvenia.app.data.p2p.P2PState
import com.melvenia.app.data.p2p.RemotePeer
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Punto de entrada único del módulo P2P.
 *
 * Responsabilidades:
 * 1. Conexión Socket.IO con el tracker para signaling WebRTC
 * 2. Gestión de peers WebRTC (WebRtcEngine — DataChannel)
 * 3. Relay HTTP local (HlsProxyServer)
 * 4. Caché de fingerprints (máx. 30 segmentos)
 * 5. Estado del P2P observable por la UI (StateFlow)
 */
object P2PManager {

    private const val TAG = "P2PManager"

    /** Margen que se suma al tiempo de espera al peer para el búfer requerido. */
    private const val BUFFER_HEALTH_MARGIN_MS = 3_000L

    // ── Estado interno ─────────────────────────────────────────────────────────

    private var appContext: Context? = null
    private var socket: Socket? = null
    private var engine: WebRtcEngine? = null

    private var announceJob: Job? = null
    private var registerTimeoutJob: Job? = null
    private var registerRetryJob: Job? = null
    private var currentChannel: String? = null

    /**
     * [requestedUrl]: URL original del canal en vuelo.
     * [currentNodo]: nodo (host[:puerto]) que sirve el canal, según el redirect observado.
     * [registeredNodo]: nodo con el que nos registramos en el tracker.
     * [suggestedNodo]: nodo sugerido por el tracker en el ack de registro.
     * [nodoLatch]: se libera al llegar el ack de registro del canal.
     */
    @Volatile private var requestedUrl: String? = null
    @Volatile private var currentNodo: String = ""
    @Volatile private var registeredNodo: String = ""
    @Volatile private var suggestedNodo: String = ""
    @Volatile private var nodoLatch: CountDownLatch = CountDownLatch(0)

    /** Nodos del proveedor aprendidos; persistidos en SharedPreferences. */
    private val knownProviderNodes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Patrón de host válido (nombre o IP, con puerto opcional). */
    private val hostPattern = Regex("^[A-Za-z0-9.\\-]{1,253}(:\\d{1,5})?$")

    /** Fingerprints de la última ventana recibida, por índice de segmento. */
    @Volatile private var lastWindow: Map<Int, String> = emptyMap()

    /** Unión de la ventana anterior y la actual: fingerprints resolubles ahora. */
    @Volatile private var windowUnion: Map<Int, String> = emptyMap()

    /** peers del canal con sus segmentos disponibles */
    val remotePeers = ConcurrentHashMap<String, RemotePeer>()

    /** peers con DataChannel WebRTC activo */
    private val connectedPeers = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // Esperas de un peer que anuncie un segmento, por índice de segmento.
    private val pendingSegments =
        ConcurrentHashMap<Int, CompletableDeferred<String>>()

    // Tasa de verificación contra el CDN, configurable desde el tracker.
    @Volatile private var verificationRate: Double = 0.10
    // Peers ya verificados contra el CDN: solo se re-verifican con probabilidad [verificationRate].
    private val verifiedPeers = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    // Peers vetados por discrepancia con el CDN.
    private val vetoedPeers = java.util.Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /** Si se espera a que un peer anuncie el segmento cuando ninguno lo tiene. */
    @Volatile private var waitForPeersEnabled: Boolean = true

    /** Tiempo máximo de espera a que un peer anuncie un segmento. */
    @Volatile var segmentTimeoutMs: Long = 3_000L
        private set

    // ── Callbacks del motor WebRTC ─────────────────────────────────────────────

    private val listener = object : PeerEvents {
        override fun sendOffer(targetId: String, offer: JSONObject) {
            socket?.emit(SocketEvents.offer(), JSONObject().apply {
                put("targetPeerId", targetId)
                put("offer", offer)
            })
        }
        override fun sendAnswer(targetId: String, answer: JSONObject) {
            socket?.emit(SocketEvents.answer(), JSONObject().apply {
                put("targetPeerId", targetId)
                put("answer", answer)
            })
        }
        override fun sendIceCandidate(targetId: String, candidate: JSONObject) {
            socket?.emit(SocketEvents.candidate(), JSONObject().apply {
                put("targetPeerId", targetId)
                put("candidate", candidate)
            })
        }
        override fun onDataChannelOpen(peerId: String) {
            // add and remove return false on repeat events, so the count is only refreshed on a
            // real change.
            if (!connectedPeers.add(peerId)) return
            Log.d(TAG, "DataChannel ABIERTO con ${peerId.take(SHORT_ID_LENGTH)} — P2P WebRTC activo")
            updateConnectedCount()
        }
        override fun onDataChannelClosed(peerId: String) {
            if (!connectedPeers.remove(peerId)) return
            Log.d(TAG, "DataChannel CERRADO con ${peerId.take(SHORT_ID_LENGTH)}")
            updateConnectedCount()
        }
        override fun getSegmentBytes(segIdx: Int): ByteArray? {
            // Only indexes in the current or previous window are served. The cache lookup also
            // needs the matching fingerprint, so older bytes under a reused index are not
            // returned.
            val huella = windowUnion[segIdx] ?: return null
            return segmentCache.get(segIdx, huella)
        }
        override fun countSharedSegment() {
            _state.update { it.copy(segmentsSharedToPeers = it.segmentsSharedToPeers + 1) }
        }
        override fun isSharingAllowed(): Boolean = !isSlowNetwork()
        override fun registerPeerSegment(peerId: String, segIdx: Int) {
            // Announcements from vetoed peers are ignored, so they are never used as sources
            // again.
            if (peerId in vetoedPeers) return
            val now = System.currentTimeMillis()
            remotePeers.compute(peerId) { _, existing ->
                val rp = existing ?: RemotePeer(peerId, emptyList(), now)
                // Últimos segmentos acotados a 30.
                val segs = if (rp.segments.contains(segIdx)) {
                    // segmento ya conocido: solo refrescamos lastSeen
                    rp.segments
                } else {
                    (rp.segments + segIdx).takeLast(30)
                }
                rp.copy(segments = segs, lastSeen = now)
            }
            syncRemotePeerCount()
            // Si había una espera por este segmento, la resolvemos.
            pendingSegments[segIdx]?.takeIf { !it.isCompleted }?.complete(peerId)
        }
    }

    // ── Caché de fingerprints ──────────────────────────────────────────────────
    val segmentCache = FingerprintCache(30)

    // ── Relay HTTP ─────────────────────────────────────────────────────────────
    val hlsProxy = HlsProxyServer()

    // ── Estado observable ──────────────────────────────────────────────────────

    private val _state = MutableStateFlow(P2PState())
    private val publicState: StateFlow<P2PState> = _state.asStateFlow()

    /** Buffer actual medido por el player (en ms). */
    @Volatile private var bufferMs: Long = 0L

    @Volatile private var lastTurnRequestMillis = 0L

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── Ciclo de vida ──────────────────────────────────────────────────────────

    /** Inicializa el módulo P2P y conecta con el tracker. */
    fun init(context: Context, trackerUrl: String) {
        appContext = context.applicationContext

        // nodos del proveedor aprendidos en sesiones anteriores
        if (knownProviderNodes.isEmpty()) {
            // The stored node set is read once per process, when the in-memory set is still empty.
            // Read errors are ignored.
            runCatching {
                context.getSharedPreferences("p2p_nodos", Context.MODE_PRIVATE)
                    .getStringSet("nodos_del_proveedor", null)
                    ?.let { knownProviderNodes.addAll(it) }
            }
        }

        val capacity = maxConnections()
        val canShare = !isSlowNetwork()

        // The engine is created once, so its connection cap comes from the device seen at first
        // init.
        if (engine == null) {
            engine = WebRtcEngine(context, listener, capacity)
            Log.d(TAG, "WebRtcEngine init — maxConn=$capacity sharing=$canShare TV=${isTvDevice()}")
        }

        _state.update { it.copy(isSharingAllowed = canShare) }

        startHlsProxy()

        connectSocket(trackerUrl)
    }

    fun shutdown() {
        stopSegmentAnnounce()
        registerTimeoutJob?.cancel(); registerTimeoutJob = null
        registerRetryJob?.cancel(); registerRetryJob = null
        // leave is sent before the socket is disconnected, and only while we are in a channel.
        currentChannel?.let { emitLeave() }
        currentChannel = null
        requestedUrl = null; currentNodo = ""; registeredNodo = ""; suggestedNodo = ""
        // This releases any thread still waiting in getSuggestedNode.
        nodoLatch.countDown()
        lastWindow = emptyMap(); windowUnion = emptyMap()
        engine?.close(); engine = null
        remotePeers.clear(); connectedPeers.clear()
        pendingSegments.values.forEach { it.cancel() }
        pendingSegments.clear()
        hlsProxy.stop()
        socket?.disconnect(); socket?.off(); socket = null
        _state.value = P2PState()
        Log.d(TAG, "P2PManager desconectado")
    }

    // ── API pública ────────────────────────────────────────────────────────────

    fun getState(): StateFlow<P2PState> = publicState

    /** Actualiza el buffer actual del player (en ms). */
    fun setBufferMs(ms: Long) {
        bufferMs = ms
    }

    /** Búfer requerido: con espera a peers, el tiempo de espera más el margen. */
    fun requiredBufferMs(): Long =
        if (waitForPeersEnabled && isBufferHealthy()) segmentTimeoutMs + BUFFER_HEALTH_MARGIN_MS else 1_000L

    /** 70 s sobre WiFi/Ethernet, 40 s en otro caso o sin red conocida. */
    fun connectionBudgetMs(): Long {
        // Without a context or an active network, the shorter 40 s budget applies.
        val context = appContext ?: return 40_000L
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return 40_000L
        return if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        ) 70_000L else 40_000L
    }

    /** Nueva ventana de fingerprints (índice de segmento → huella). */
    fun setWindow(ventana: Map<Int, String>) {
        // Map plus gives a union where the new window wins on a shared index. For example, last
        // {1:a, 2:b} and new {2:c, 3:d} give {1:a, 2:c, 3:d}, so segments that just left the
        // window can still be served for one more window.
        windowUnion = lastWindow + ventana
        lastWindow = ventana
    }

    // ── Registro al canal ──────────────────────────────────────────────────────

    /**
     * Se registra en el canal del tracker. Re-registra si cambió el canal o el
     * nodo que lo sirve; si ya estamos registrados y conectados, no hace nada.
     *
     * urlOriginal: URL original del canal; al cambiar, reinicia la resolución
     * del nodo sugerido.
     */
    fun joinChannel(channelId: String, urlOriginal: String? = null) {
        if (urlOriginal != null && urlOriginal != requestedUrl) {
            // Each new requested URL gets a fresh latch, so getSuggestedNode waits for this
            // channel's ack and not an earlier one.
            nodoLatch = CountDownLatch(1)
            suggestedNodo = ""
            hlsProxy.forgetRedirect(urlOriginal)
            requestedUrl = urlOriginal
            currentNodo = ""
        }

        val nodoActual = currentNodo
        val cambioDeCanal = currentChannel != null && currentChannel != channelId
        // The channel is the same but the node seen in the redirect differs from the one we
        // registered with, so we register again.
        val cambioDeNodo = currentChannel == channelId && nodoActual != registeredNodo
        if (currentChannel == channelId && !cambioDeNodo) {
            // Ya registrados con el mismo nodo: solo re-registramos si el socket cayó.
            if (socket?.connected() == true && _state.value.myPeerId.isNotEmpty()) return
        }

        if (cambioDeCanal || cambioDeNodo) {
            if (cambioDeCanal) emitLeave()
            remotePeers.clear()
            engine?.closeAllPeers()
            connectedPeers.clear()
            // The cache is kept when the node for this channel was first learnt (registeredNodo
            // empty). It is cleared on a channel switch or when a known node changes.
            if (cambioDeCanal || registeredNodo.isNotEmpty()) segmentCache.clear()
            if (cambioDeCanal) {
                lastWindow = emptyMap(); windowUnion = emptyMap()
            }
            // Pending waits are cancelled instead of being left to time out on segments of the old
            // registration.
            pendingSegments.values.forEach { it.cancel() }
            pendingSegments.clear()
        }
        currentChannel = channelId
        // This is the node sent in this registration. The ack compares it with registeredNodo to
        // drop answers to an older registration on the same channel.
        registeredNodo = nodoActual

        val slow = isSlowNetwork() // red lenta ⇒ recibimos pero NO compartimos
        _state.update {
            it.copy(
                webrtcPeers = connectedPeers.size,
                segmentsFromPeers = 0,
                segmentsFromServer = 0,
                segmentsSharedToPeers = 0,
                isSharingAllowed = !slow
            )
        }
        val data = JSONObject().apply {
            put("channelId", channelId)
            // On a slow network an empty list is sent, so peers have nothing to request from us.
            put("segments", if (slow) JSONArray() else JSONArray(buildSegmentList()))
            put("proto", 2)
            put("nodo", nodoActual)
        }
        socket?.emit(SocketEvents.register(), arrayOf<Any>(data), Ack { args ->
            val resp = args?.firstOrNull() as? JSONObject ?: return@Ack
            // El latch se libera siempre que el ack sea del canal actual.
            if (currentChannel == channelId) {
                val raw = resp.optString("nodoSugerido", "")
                // A suggestion that does not match the host pattern is ignored and leaves the
                // previous value in place.
                val sugerido = raw.takeIf { hostPattern.matches(it) }
                if (sugerido != null) suggestedNodo = sugerido
                // The latch is released on any ack for the current channel, even one carrying an
                // error.
                nodoLatch.countDown()
            }
            // El canal o el nodo cambiaron mientras volaba el ack.
            if (currentChannel != channelId || registeredNodo != data.optString("nodo", "")) {
                Log.d(TAG, "Ack de registro descartado (canal cambió a $currentChannel)")
                return@Ack
            }
            val regError = resp.optString("error", "")
            if (regError.isNotEmpty()) {
                Log.e(TAG, "Registro rechazado por servidor: $regError — reintentando en 3s")
                registerRetryJob?.cancel()
                registerRetryJob = scope.launch {
                    delay(3000)
                    if (currentChannel == channelId && _state.value.myPeerId.isEmpty()) {
                        // Clearing currentChannel skips the early return and keeps cambioDeCanal
                        // false, so no leave is sent for our own retry.
                        currentChannel = null
                        joinChannel(channelId)
                    }
                }
                return@Ack
            }
            val peerId = resp.optString("peerId", "")
            if (peerId.isEmpty()) {
                Log.e(TAG, "Ack de registro sin peerId (servidor inesperado) — reintentando en 3s")
                registerRetryJob?.cancel()
                registerRetryJob = scope.launch {
                    delay(3000)
                    if (currentChannel == channelId && _state.value.myPeerId.isEmpty()) {
                        currentChannel = null
                        joinChannel(channelId)
                    }
                }
                return@Ack
            }
            val peers = resp.optJSONArray("peers")

            IceConfig.store(IceConfig.parse(resp.optJSONObject("turn")))

            // Tasa de verificación (acotada a 0..1).
            verificationRate = resp.optDouble("verificacionP2P", 0.10)
                .takeIf { !it.isNaN() }?.coerceIn(0.0, 1.0) ?: 0.10

            _state.update { it.copy(connected = true, myPeerId = peerId, channelId = channelId) }
            if (peers != null) {
                for (i in 0 until peers.length()) {
                    val p = peers.optJSONObject(i) ?: continue
                    val pid = p.optString("peerId").takeIf { it.isNotEmpty() } ?: continue
                    if (pid in vetoedPeers) continue // no reintentar con un peer ya vetado
                    val segs = p.optJSONArray("segments")
                    // The !! cannot fail on null here, because the range is empty when segs is
                    // null.
                    val segList = (0 until (segs?.length() ?: 0)).map { segs!!.getInt(it) }
                    remotePeers[pid] = RemotePeer(pid, segList, System.currentTimeMillis())
                    // inicia la conexión el peer con el id mayor
                    if (peerId > pid) engine?.connectTo(pid)
                }
                syncRemotePeerCount()
            }
            if (slow) Log.d(TAG, "Red lenta (2G/3G): conectado para recibir, no para compartir")
            Log.d(TAG, "Unido a canal $channelId como $peerId (${remotePeers.size} peers, slowNet=$slow)")
        })

        registerTimeoutJob?.cancel()
        registerTimeoutJob = scope.launch {
            delay(10_000)
            // No reset is needed here: with myPeerId still empty, joinChannel does not take its
            // early return.
            if (currentChannel == channelId && _state.value.myPeerId.isEmpty()) {
                Log.w(TAG, "Sin ack de registro tras 10s — reintentando")
                joinChannel(channelId)
            }
        }

        startSegmentAnnounce()
    }

    /**
     * Registra el nodo que sirvió el canal según el redirect; si cambió,
     * re-registra el canal con el nodo nuevo.
     */
    fun onStreamRedirect(urlOriginal: String, urlFinal: String) {
        if (urlOriginal != requestedUrl) return
        val nodo = hostOf(urlFinal) ?: return
        // A redirect to the node already in use causes no re-registration.
        if (nodo == currentNodo) return
        val channel = currentChannel ?: return
        val previous = currentNodo
        Log.i(TAG, "Canal $channel servido desde el nodo $nodo (antes: ${if (previous.isEmpty()) "sin saber" else previous})")
        currentNodo = nodo
        // Re-registration runs off the caller's thread, and only if the channel is unchanged by
        // then.
        scope.launch {
            if (currentChannel == channel) joinChannel(channel)
        }
    }

    /** host[:puerto] de una URL, o null si no tiene host. */
    fun hostOf(url: String): String? {
        return runCatching {
            val uri = URI(url)
            // This return exits hostOf with null. A malformed URL is also turned into null by
            // runCatching.
            val host = uri.host?.takeIf { it.isNotEmpty() } ?: return null
            if (uri.port != -1) "$host:${uri.port}" else host
        }.getOrNull()
    }

    /** Aprende un nodo del proveedor y lo persiste. */
    fun learnProviderNode(nodo: String) {
        if (!hostPattern.matches(nodo)) return
        // A node that is already known is neither logged nor written again.
        if (!knownProviderNodes.add(nodo)) return
        Log.i(TAG, "Nodo del proveedor aprendido: $nodo (${knownProviderNodes.size} conocidos)")
        // Past 64 nodes the set is reset to just the newest one, which bounds what is persisted.
        if (knownProviderNodes.size > 64) {
            knownProviderNodes.clear()
            knownProviderNodes.add(nodo)
        }
        val context = appContext ?: return
        runCatching {
            context.getSharedPreferences("p2p_nodos", Context.MODE_PRIVATE).edit()
                .putStringSet("nodos_del_proveedor", HashSet(knownProviderNodes)).apply()
        }
    }

    /**
     * Nodo sugerido por el tracker para [urlOriginal]. Espera hasta 1,5 s el
     * ack de registro; solo devuelve nodos del proveedor ya conocidos.
     */
    fun getSuggestedNode(urlOriginal: String): String? {
        if (urlOriginal != requestedUrl) return null
        if (socket?.connected() == true) {
            // This blocks the calling thread for up to 1.5 s. It only waits while connected,
            // because otherwise no ack can release the latch. runCatching absorbs an interrupt.
            runCatching { nodoLatch.await(1500L, TimeUnit.MILLISECONDS) }
        }
        // The requested URL may have changed during the wait, and then the suggestion belongs to
        // another channel.
        if (urlOriginal != requestedUrl) return null
        val sugerido = suggestedNodo.takeIf { it.isNotEmpty() } ?: return null
        // A suggestion is only used if the provider has redirected us to that node before.
        if (sugerido !in knownProviderNodes) {
            Log.i(TAG, "Nodo sugerido $sugerido descartado: el proveedor nunca nos mandó ahí")
            return null
        }
        return sugerido
    }

    fun onSegmentFromServer(segIdx: Int) {
        _state.update { it.copy(segmentsFromServer = it.segmentsFromServer + 1) }
        // Negative indexes are counted but not acknowledged to peers.
        if (segIdx >= 0) engine?.broadcastAck(segIdx)
    }

    // ── Segmentos desde peers ──────────────────────────────────────────────────

    /**
     * Obtiene un segmento: de la caché, de hasta 5 peers conectados (primero los
     * que lo anuncian) o, con búfer suficiente, esperando a que un peer lo anuncie.
     */
    suspend fun fetchSegment(segIdx: Int, expectedSize: Int, huella: String): PeerSegment? {
        // A cache hit carries an empty peerId and never needs a CDN check.
        segmentCache.get(segIdx, huella)?.let { return PeerSegment(it, "", false) }
        val candidates = remotePeers.values
            .filter { it.peerId !in vetoedPeers && engine?.isChannelOpen(it.peerId) == true }
            .sortedWith(compareByDescending<RemotePeer> { it.segments.contains(segIdx) })
            .take(5)
        for (peer in candidates) {
            fetchFromPeer(peer.peerId, segIdx, expectedSize, huella)?.let { return it }
        }
        // Waiting is only allowed with at least 12 s of buffer, so a thin buffer falls back to the
        // server at once.
        if (waitForPeersEnabled && isBufferHealthy()) {
            val peerId = waitForPeerWithSegment(segIdx) ?: return null
            return fetchFromPeer(peerId, segIdx, expectedSize, huella)
        }
        return null
    }

    /**
     * Pide el segmento al peer. Si hay que verificarlo contra el CDN se devuelve
     * sin registrar; si no, se registra como recibido del peer.
     */
    private suspend fun fetchFromPeer(peerId: String, segIdx: Int, expectedSize: Int, huella: String): PeerSegment? {
        val eng = engine ?: return null
        val bytes = eng.requestSegment(peerId, segIdx) ?: return null
        // A zero or negative expectedSize skips the size check.
        if (expectedSize > 0 && bytes.size != expectedSize) {
            Log.w(TAG, "Seg $segIdx de ${peerId.take(SHORT_ID_LENGTH)} descartado: ${bytes.size} bytes en vez de $expectedSize")
            return null
        }
        // The bytes are returned without being cached or counted. The caller must report the CDN
        // comparison through onSegmentReady, which then caches them or vetoes the peer.
        if (needsCdnCheck(peerId)) return PeerSegment(bytes, peerId, true)
        onSegmentFromPeer(peerId, segIdx, bytes, huella)
        return PeerSegment(bytes, peerId, false)
    }

    /**
     * Peer conectado que anuncia el segmento; si no hay, espera a que alguno lo
     * anuncie durante [segmentTimeoutMs].
     */
    private suspend fun waitForPeerWithSegment(segIdx: Int): String? {
        val ready = remotePeers.values.firstOrNull {
            it.segments.contains(segIdx) && it.peerId !in vetoedPeers &&
                engine?.isChannelOpen(it.peerId) == true
        }
        if (ready != null) return ready.peerId
        val fresh = CompletableDeferred<String>()
        // Concurrent waits for the same index share one deferred, so a single announcement in
        // registerPeerSegment wakes all of them.
        val deferred = pendingSegments.putIfAbsent(segIdx, fresh) ?: fresh
        try {
            return withTimeoutOrNull(segmentTimeoutMs) { deferred.await() }
        } finally {
            // This two-argument remove deletes the entry only if it still maps to this deferred,
            // so it never drops one that a later call put in after this entry was removed.
            pendingSegments.remove(segIdx, deferred)
        }
    }

    /** Peer no verificado, o muestreo aleatorio con [verificationRate]. */
    private fun needsCdnCheck(peerId: String): Boolean =
        peerId !in verifiedPeers || Math.random() < verificationRate

    /**
     * Resultado de la verificación contra el CDN de un segmento recibido de un
     * peer: si coincide, el peer queda verificado; si no, queda vetado.
     */
    fun onSegmentReady(seg: PeerSegment, segIdx: Int, huella: String, matches: Boolean) {
        if (matches) {
            verifiedPeers.add(seg.peerId)
            onSegmentFromPeer(seg.peerId, segIdx, seg.data, huella)
        } else {
            vetoPeer(seg.peerId, segIdx)
        }
    }

    /** Registra un segmento recibido de un peer. */
    private fun onSegmentFromPeer(peerId: String, segIdx: Int, bytes: ByteArray, fp: String) {
        segmentCache.put(segIdx, bytes, fp)
        _state.update { it.copy(segmentsFromPeers = it.segmentsFromPeers + 1) }
        // Acknowledging the segment to peers follows the same negative-index rule as segments from
        // the server.
        if (segIdx >= 0) engine?.broadcastAck(segIdx)
        // The tracker is told which peer supplied the segment.
        socket?.emit(SocketEvents.segmentReceived(), JSONObject().apply { put("de", peerId) })
        Log.d(TAG, "Seg $segIdx ← peer ${peerId.take(SHORT_ID_LENGTH)} (P2P ✓)")
    }

    /**
     * El peer entregó un segmento que no coincide con el CDN: se veta, se cierra
     * su conexión y se avisa al tracker.
     */
    private fun vetoPeer(peerId: String, segIdx: Int) {
        // A peer is vetoed and reported only once, even if it sends several bad segments.
        if (!vetoedPeers.add(peerId)) return
        Log.w(TAG, "Seg $segIdx de ${peerId.take(SHORT_ID_LENGTH)} NO coincide con el CDN: peer vetado")
        remotePeers.remove(peerId)
        connectedPeers.remove(peerId)
        // Closing the peer here stops any further requests to it. The veto set also blocks its
        // later offers and announcements.
        engine?.closePeer(peerId)
        syncRemotePeerCount()
        updateConnectedCount()
        socket?.emit(SocketEvents.reportPeer(), JSONObject().apply {
            put("peerId", peerId)
            put("segmento", segIdx)
        })
    }

    // ── Socket.IO ─────────────────────────────────────────────────────────────

    private fun connectSocket(trackerUrl: String) {
        // A socket that is already connected is kept. Otherwise any old socket loses its listeners
        // before it is dropped.
        if (socket?.connected() == true) return
        socket?.off()
        socket?.disconnect()
        socket = null

        try {
            val opts = IO.Options().apply {
                // Only websocket is used, and reconnection is retried without limit every 2 s.
                transports = arrayOf("websocket")
                reconnection = true
                reconnectionAttempts = Int.MAX_VALUE
                reconnectionDelay = 2000L
                timeout = 10_000L
            }
            // Trimming the trailing slash avoids a double slash before the socket path.
            socket = IO.socket(trackerUrl.trimEnd('/') + SocketEvents.namespace(), opts)
            registerSocketListeners()
            socket?.connect()
            Log.d(TAG, "Socket.IO conectando a $trackerUrl")
        } catch (e: Exception) {
            Log.e(TAG, "Error al conectar Socket.IO: ${e.message}")
        }
    }

    private fun registerSocketListeners() {
        socket?.apply {
            on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket.IO conectado")
                _state.update { it.copy(connected = true) }
                // Tras una reconexión, re-registrar el canal desde cero.
                currentChannel?.let { ch ->
                    remotePeers.clear()
                    engine?.closeAllPeers()
                    connectedPeers.clear()
                    _state.update { it.copy(myPeerId = "", webrtcPeers = 0) }
                    currentChannel = null
                    joinChannel(ch)
                }
            }
            on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket.IO desconectado")
                _state.update { it.copy(connected = false) }
            }
            on(SocketEvents.peerJoined()) { args ->
                val data = args?.firstOrNull() as? JSONObject ?: return@on
                val peerId = data.optString("peerId").takeIf { it.isNotEmpty() } ?: return@on
                if (peerId in vetoedPeers) return@on // ya vetado: no reintentar
                val segs = data.optJSONArray("segments")
                val segList = (0 until (segs?.length() ?: 0)).map { segs!!.getInt(it) }
                remotePeers[peerId] = RemotePeer(peerId, segList, System.currentTimeMillis())
                syncRemotePeerCount()
                Log.d(TAG, "Nuevo peer: ${peerId.take(SHORT_ID_LENGTH)} segs=${segList.size}")

                val myId = _state.value.myPeerId
                // This uses the same rule as the registration ack. Without a peer id yet, we never
                // initiate and wait for the other side's offer.
                if (myId.isNotEmpty() && myId > peerId) {
                    engine?.connectTo(peerId)
                    Log.d(TAG, "Iniciando WebRTC con ${peerId.take(SHORT_ID_LENGTH)} (myId mayor)")
                }
            }
            on(SocketEvents.peerLeft()) { args ->
                val data = args?.firstOrNull() as? JSONObject
                val peerId = data?.optString("peerId") ?: return@on
                remotePeers.remove(peerId)
                engine?.closePeer(peerId)
                syncRemotePeerCount()
            }
            on(SocketEvents.offer()) { args ->
                val data = args?.firstOrNull() as? JSONObject ?: return@on
                val fromId = data.optString("fromPeerId").takeIf { it.isNotEmpty() } ?: return@on
                // A vetoed peer cannot open a new connection to us.
                if (fromId in vetoedPeers) return@on // no se responde a un vetado
                val offer = data.optJSONObject("offer") ?: return@on
                engine?.handleOffer(fromId, offer)
            }
            on(SocketEvents.answer()) { args ->
                val data = args?.firstOrNull() as? JSONObject ?: return@on
                val fromId = data.optString("fromPeerId").takeIf { it.isNotEmpty() } ?: return@on
                val answer = data.optJSONObject("answer") ?: return@on
                engine?.handleAnswer(fromId, answer)
            }
            on(SocketEvents.candidate()) { args ->
                val data = args?.firstOrNull() as? JSONObject ?: return@on
                val fromId = data.optString("fromPeerId").takeIf { it.isNotEmpty() } ?: return@on
                val candidate = data.optJSONObject("candidate") ?: return@on
                engine?.addRemoteCandidate(fromId, candidate)
            }
        }
    }

    // ── Announce de segmentos ──────────────────────────────────────────────────

    /**
     * Pide la config TURN al tracker si hace falta renovarla, como mucho una vez
     * cada 10 minutos.
     */
    private fun requestTurnConfig() {
        val now = System.currentTimeMillis()
        // The refresh check comes first, so the throttle window is only used up when a request is
        // actually sent.
        if (!IceConfig.needsRenewal()) return
        // The timestamp is set before the ack arrives, so a request that gets no answer also waits
        // the full 10 minutes (600,000 ms).
        if (now - lastTurnRequestMillis < 600_000L) return
        lastTurnRequestMillis = now
        socket?.emit(SocketEvents.turnRequest(), arrayOf<Any>(JSONObject()), Ack { args ->
            val resp = args?.firstOrNull() as? JSONObject ?: return@Ack
            IceConfig.store(IceConfig.parse(resp.optJSONObject("turn")))
        })
    }

    /** Anuncia los segmentos disponibles cada 15 s. */
    private fun startSegmentAnnounce() {
        stopSegmentAnnounce()
        announceJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first announce is sent 15 s after joining. The
                // registration itself already carried the list.
                delay(15_000)
                if (socket?.connected() == true) {
                    val slow = isSlowNetwork() // red lenta ⇒ lista vacía para no compartir
                    val data = JSONObject().apply {
                        put("segments", if (slow) JSONArray() else JSONArray(buildSegmentList()))
                    }
                    socket?.emit(SocketEvents.announce(), data)
                    requestTurnConfig()
                }
            }
        }
    }

    private fun stopSegmentAnnounce() {
        announceJob?.cancel()
        announceJob = null
    }

    private fun emitLeave() {
        socket?.emit(SocketEvents.leave())
    }

    /**
     * At least 12 s of buffer is needed before any peer wait is allowed.
     */
    private fun isBufferHealthy(): Boolean = bufferMs >= 12_000L

    // ── HLS Proxy ──────────────────────────────────────────────────────────────

    /** Arranca el relay HTTP local; si falla, se reproduce sin P2P. */
    fun startHlsProxy(): Boolean {
        if (hlsProxy.isRunning()) return true
        return try {
            hlsProxy.start()
            true
        } catch (t: Throwable) {
            Log.e(TAG, "El proxy HLS no arrancó, se reproducirá sin P2P: ${t.message}")
            false
        }
    }

    // ── Red y dispositivo ─────────────────────────────────────────────────────

    /** Red lenta: ni WiFi, ni Ethernet, ni celular con subida ≥ 5 Mbps. Sin datos, lenta. */
    private fun isSlowNetwork(): Boolean {
        // Without a context or an active network, the network counts as slow, so we receive but do
        // not share.
        val context = appContext ?: return true
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return true
        val fast = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.linkUpstreamBandwidthKbps >= 5000)
        return !fast
    }

    private fun isTvDevice(): Boolean {
        val context = appContext ?: return false
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    /** Máximo de conexiones WebRTC: 20 en TV, 8 en otro caso. */
    private fun maxConnections(): Int = if (isTvDevice()) 20 else 8

    // ── Estado observable ─────────────────────────────────────────────────────

    private fun syncRemotePeerCount() {
        _state.update { it.copy(peerCount = remotePeers.size) }
    }

    private fun updateConnectedCount() {
        _state.update { it.copy(webrtcPeers = connectedPeers.size) }
    }

    /** Segmentos de la caché local cuya huella pertenece a la ventana actual. */
    private fun buildSegmentList(): List<Int> {
        val ready = mutableListOf<Int>()
        segmentCache.snapshot().forEach { id ->
            val fp = windowUnion[id] ?: return@forEach
            // An index is announced only if its cached bytes match the fingerprint of the current
            // windows.
            if (segmentCache.get(id, fp) != null) ready.add(id)
        }
        return ready
    }
}
