package app.p2p

import android.util.Log
import app.p2p.WebRtcEngine.Companion.SHORT_ID_LENGTH
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import logging.UrlMasker
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Proxy HTTP local que reescribe manifiestos HLS y sirve segmentos, desde peers cuando es posible.
 */
class HlsProxyServer(private val port: Int = 8765) {

    private val TAG = "HlsProxy"
    /**
     * Set by start before the socket opens and cleared by stop; acceptLoop polls it to decide
     * whether to keep accepting.
     */
    private val running = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Runs only acceptLoop; stop shuts it down, and start replaces it when it is shut down.
     */
    private var executor = Executors.newSingleThreadExecutor()
    private var serverSocket: ServerSocket? = null
    private var workers = createWorkerPool()

    /**
     * Pool de manejadores de peticiones con un número fijo de hilos y una cola
     * acotada; si la cola se llena, la petición la atiende el hilo que acepta
     * conexiones.
     */
    private fun createWorkerPool(): ExecutorService =
        ThreadPoolExecutor(
            16,
            16,
            60L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(32),
            ThreadPoolExecutor.CallerRunsPolicy(),
        ).apply { allowCoreThreadTimeOut(true) }

    /**
     * SupervisorJob keeps one failed peer fetch from cancelling the others; stop cancels the scope
     * and start builds a new one.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Maps the URL the player asked for to the URL that last served that manifest, so later
     * refreshes skip the upstream redirect.
     */
    private val redirectCache = ConcurrentHashMap<String, String>()

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10L, TimeUnit.SECONDS)
        .readTimeout(20L, TimeUnit.SECONDS)
        .addInterceptor(HlsInterceptor())
        .build()

    /**
     * Rebuilds the executor, pool and scope before the running check, so a start after stop gets
     * fresh ones. A second start while running returns at the getAndSet without opening another
     * socket.
     */
    fun start() {
        synchronized(lock) {
            if (executor.isShutdown) {
                executor = Executors.newSingleThreadExecutor()
            }
            if (workers.isShutdown) {
                workers = createWorkerPool()
            }
            if (!scope.isActive) {
                scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
            }
            if (running.getAndSet(true)) return
            // Captured so the accept loop keeps dispatching to the pool that existed at this
            // start, even if a later stop/start replaces the field.
            val activeWorkers = workers
            try {
                // Backlog of 50, bound to the loopback address only, so only processes on this
                // device can connect.
                serverSocket = ServerSocket(
                    port,
                    50,
                    InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)),
                )
            } catch (e: Exception) {
                // Clears the flag so a later start can try again; the exception still reaches the
                // caller.
                running.set(false)
                Log.e(TAG, "No se pudo iniciar proxy en puerto $port: ${e.message}")
                throw e
            }
            executor.execute { acceptLoop(activeWorkers) }
        }
    }

    /**
     * running is cleared before the socket closes, so the exception that close raises in the
     * blocked accept() is not logged as an error.
     */
    fun stop() {
        synchronized(lock) {
            running.set(false)
            serverSocket?.close()
            serverSocket = null
            scope.cancel()
            executor.shutdownNow()
            redirectCache.clear()
            val closingPool = workers
            // shutdown lets queued requests finish. The daemon thread waits up to 2 s and then
            // forces termination, so stop never blocks its caller.
            closingPool.shutdown()
            Thread { awaitShutdown(closingPool) }.apply { isDaemon = true }.start()
        }
    }

    private fun awaitShutdown(closingPool: ExecutorService) {
        runCatching {
            if (!closingPool.awaitTermination(2L, TimeUnit.SECONDS)) {
                closingPool.shutdownNow()
            }
        }
    }

    /**
     * True only when the flag is set and the socket is still open.
     */
    fun isRunning(): Boolean = running.get() && serverSocket?.isClosed == false

    fun buildProxyUrl(originalUrl: String) =
        "http://127.0.0.1:$port/hls.m3u8?url=${URLEncoder.encode(originalUrl, "UTF-8")}"

    /**
     * The next request for this URL goes to the original address again.
     */
    fun forgetRedirect(urlOriginal: String) {
        redirectCache.remove(urlOriginal)
    }

    /** Acepta conexiones mientras el proxy esté en marcha y las reparte al pool. */
    private fun acceptLoop(activeWorkers: ExecutorService) {
        Log.d(TAG, "Proxy HLS activo en puerto $port")
        while (running.get()) {
            try {
                val socket = serverSocket!!.accept()
                // When all 16 threads are busy and 32 requests are queued, CallerRunsPolicy runs
                // handleClient on this thread, which pauses accepting until it returns.
                activeWorkers.execute { handleClient(socket) }
            } catch (e: Exception) {
                if (running.get()) Log.e(TAG, "Accept: ${e.message}")
            }
        }
    }

    /**
     * socket.use closes the connection after one response, so every request needs a new
     * connection.
     */
    private fun handleClient(socket: Socket): Unit = socket.use { sock ->
        runCatching { sock.soTimeout = 15000 }
        try {
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8), 8192)
            val out = sock.getOutputStream()
            // A missing or malformed request line closes the socket with no response. The method
            // in parts[0] is not checked.
            val firstLine = reader.readLine() ?: return
            val parts = firstLine.split(" ")
            if (parts.size < 2) return
            val pathQuery = parts[1]
            // For example, "/seg?url=a&key=7" splits into "/seg" and "url=a&key=7".
            val (path, qs) = pathQuery.indexOf('?').let { idx ->
                if (idx >= 0) pathQuery.substring(0, idx) to pathQuery.substring(idx + 1)
                else pathQuery to ""
            }
            val params = parseQuery(qs)
            // Se descartan las cabeceras hasta la línea vacía.
            var headerLine: String?
            while (reader.readLine().also { headerLine = it } != null) {
                if (headerLine!!.isEmpty()) break
            }
            // A missing or non-numeric key or size becomes -1. Downstream this means the segment
            // is fetched from the server only and its length is not checked.
            when (path) {
                "/hls.m3u8", "/hls" -> handlePlaylist(params["url"] ?: "", out)
                "/seg" -> handleSegment(
                    params["url"] ?: "",
                    params["key"]?.toIntOrNull() ?: -1,
                    params["size"]?.toIntOrNull() ?: -1,
                    out,
                )
                else -> writeResponse(out, 404, "text/plain", "Not Found".toByteArray(Charsets.UTF_8))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cliente: ${e.message}")
        }
    }

    private fun parseQuery(query: String): Map<String, String> {
        if (query.isEmpty()) return emptyMap()
        return query.split("&").mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq > 0) pair.substring(0, eq) to URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
            else null
        }.toMap()
    }

    private fun handlePlaylist(urlOriginal: String, out: OutputStream) {
        if (urlOriginal.isEmpty()) {
            writeResponse(out, 400, "text/plain", "Missing url".toByteArray(Charsets.UTF_8))
            return
        }
        // La URL remapeada se memoriza para no redirigir en cada refresh.
        val cachedRedirect = redirectCache[urlOriginal]
        val upstreamUrl = cachedRedirect ?: urlOriginal
        // True when no remembered redirect was used, meaning the player's own URL was fetched.
        var fetchedOriginal = upstreamUrl == urlOriginal
        val response = fetchPlaylist(upstreamUrl)
        // The fallback applies only when a remembered redirect was used and it threw or returned
        // non-2xx. The cache entry is dropped and the original URL is fetched once. A non-2xx
        // response from that retry still reaches the check below.
        val effectiveResponse = if (response?.isSuccessful != true && upstreamUrl != urlOriginal) {
            // Un nodo asignado en un redirect anterior puede dejar de servir o de responder.
            Log.i(TAG, "El nodo recordado ${response?.let { "devolvió HTTP ${it.code}" } ?: "no respondió"}; se pide de nuevo el original")
            response?.close()
            redirectCache.remove(urlOriginal)
            val retried = fetchPlaylist(urlOriginal)
                ?: run {
                    writeResponse(out, 502, "text/plain", "Upstream error".toByteArray(Charsets.UTF_8))
                    return
                }
            fetchedOriginal = true
            retried
        } else {
            response ?: run {
                writeResponse(out, 502, "text/plain", "Upstream error".toByteArray(Charsets.UTF_8))
                return
            }
        }
        // The upstream status code is passed through to the player unchanged.
        if (!effectiveResponse.isSuccessful) {
            val code = effectiveResponse.code
            effectiveResponse.close()
            Log.e(TAG, "M3U8 upstream returned HTTP $code for ${UrlMasker.mask(urlOriginal)}")
            writeResponse(out, code, "text/plain", "Upstream HTTP $code".toByteArray(Charsets.UTF_8))
            return
        }
        // OkHttp follows redirects by default, so this is the URL that actually served the body.
        val finalUrl = effectiveResponse.request.url.toString()
        val content = effectiveResponse.use { it.body?.string() ?: "" }
        // Bodies that do not start with #EXTM3U are rejected; only the first 120 characters go to
        // the log.
        if (content.isBlank() || !content.trim().startsWith("#EXTM3U")) {
            Log.e(
                TAG,
                "M3U8 upstream returned non-M3U8 content for ${UrlMasker.mask(urlOriginal)} " +
                    "(${content.take(120)})",
            )
            writeResponse(out, 502, "text/plain", "Not an M3U8 response".toByteArray(Charsets.UTF_8))
            return
        }
        var resolvedUrl = finalUrl
        var finalContent = content
        // Con un remapeo recordado no se vuelve a pasar el canal de un nodo a otro.
        if (fetchedOriginal && finalUrl != urlOriginal) {
            // Se registra el nodo al que redirigió el proveedor.
            P2PManager.hostOf(finalUrl)?.let(P2PManager::learnProviderNode)
            // When migration succeeds, both the URL and the body are replaced, so relative paths
            // are resolved against the node that produced them.
            tryMigrate(urlOriginal, finalUrl)?.let { migrated ->
                resolvedUrl = migrated.first
                finalContent = migrated.second
            }
        }
        if (resolvedUrl != upstreamUrl) {
            Log.i(TAG, "Manifiesto redirigido a ${UrlMasker.mask(resolvedUrl)}")
        }
        if (resolvedUrl != urlOriginal) {
            // The cache is bounded by emptying it: with 33 entries already present, the next store
            // clears it and leaves just the new one.
            if (redirectCache.size > 32) redirectCache.clear()
            redirectCache[urlOriginal] = resolvedUrl
        }
        // Las rutas relativas se resuelven contra la URL final.
        val (baseUrl, origin) = resolveOrigin(resolvedUrl)
        // rewritePlaylist fills this with key-to-path entries, but only for segments that take
        // part in P2P.
        val segmentIndex = HashMap<Int, String>()
        val rewritten = rewritePlaylist(finalContent, baseUrl, origin, segmentIndex)
        val body = rewritten.toByteArray(Charsets.UTF_8)
        P2PManager.onStreamRedirect(urlOriginal, resolvedUrl)
        // P2PManager is told about the redirect on every refresh, but the window is only updated
        // when at least one segment has a usable key.
        if (segmentIndex.isNotEmpty()) P2PManager.setWindow(segmentIndex)
        writeResponse(out, 200, "application/vnd.apple.mpegurl", body)
    }

    /**
     * Sources are tried in order: the local cache, then peers, then the upstream server. Peer data
     * is used as a fallback when upstream fails.
     */
    private fun handleSegment(url: String, key: Int, expectedSize: Int, out: OutputStream) {
        if (url.isEmpty()) {
            writeResponse(out, 400, "text/plain", "Missing url".toByteArray(Charsets.UTF_8))
            return
        }
        // Cache and peer lookups identify a segment by its key together with its URL path, without
        // the query.
        val path = extractPath(url)
        if (key >= 0) {
            val cached = P2PManager.segmentCache.get(key, path)
            if (cached != null) {
                writeResponse(out, 200, "video/MP2T", cached)
                return
            }
        }
        val webrtcPeers = P2PManager.getState().value.webrtcPeers
        // Peers are asked only when the segment has a key and at least one WebRTC peer is
        // connected.
        val peerSegment = if (key >= 0 && webrtcPeers > 0) {
            val fromPeers = requestFromPeers(key, expectedSize, path, P2PManager.segmentTimeoutMs)
            // Un segmento que no requiere comprobación se sirve tal cual llega de los peers.
            if (fromPeers != null && !fromPeers.needsCheck) {
                writeResponse(out, 200, "video/MP2T", fromPeers.data)
                return
            }
            // A null result, or data that still needs a check, is kept for comparison with the
            // upstream bytes or as a fallback.
            fromPeers
        } else {
            null
        }
        val response = runCatching {
            httpClient.newCall(Request.Builder().url(url).build()).execute()
        }.getOrElse { e ->
            Log.e(TAG, "Segment upstream error for ${UrlMasker.mask(url)}: ${e.message}")
            // On a network failure, peer data that has not been checked is served rather than an
            // error.
            if (peerSegment != null) {
                writeResponse(out, 200, "video/MP2T", peerSegment.data)
                return
            }
            writeResponse(out, 502, "text/plain", "Upstream error".toByteArray(Charsets.UTF_8))
            return
        }
        if (!response.isSuccessful) {
            val code = response.code
            response.close()
            Log.e(TAG, "Segment upstream returned HTTP $code for ${UrlMasker.mask(url)}")
            if (peerSegment != null) {
                writeResponse(out, 200, "video/MP2T", peerSegment.data)
                return
            }
            writeResponse(out, code, "text/plain", "Upstream HTTP $code".toByteArray(Charsets.UTF_8))
            return
        }
        // A missing body counts as empty; empty bodies are served but never cached.
        val bytes = response.use { it.body?.bytes() ?: ByteArray(0) }
        if (peerSegment != null) {
            // Byte-for-byte comparison. The result goes to P2PManager whether or not it matches;
            // on a mismatch the upstream bytes are served and cached instead.
            val matches = Arrays.equals(bytes, peerSegment.data)
            P2PManager.onSegmentReady(peerSegment, key, path, matches)
            if (matches) {
                Log.d(TAG, "Segmento $key de ${peerSegment.peerId.take(SHORT_ID_LENGTH)} comprobado con el CDN: coincide")
                writeResponse(out, 200, "video/MP2T", bytes)
                return
            }
        }
        // Solo se comparte por P2P un segmento del tamaño que anuncia el manifiesto.
        val sizeOk = !(expectedSize > 0 && bytes.size != expectedSize)
        if (key >= 0 && bytes.isNotEmpty() && sizeOk) {
            P2PManager.segmentCache.put(key, bytes, path)
            P2PManager.onSegmentFromServer(key)
        } else if (!sizeOk) {
            Log.w(TAG, "Segmento $key descartado del P2P: ${bytes.size} bytes, se esperaban $expectedSize")
        }
        // Sent whether or not the segment was cached.
        writeResponse(out, 200, "video/MP2T", bytes)
    }

    /** Pide el segmento a los peers y espera como mucho el tiempo indicado más un margen. */
    private fun requestFromPeers(key: Int, expectedSize: Int, path: String, timeoutMs: Long): PeerSegment? {
        val result = AtomicReference<PeerSegment?>(null)
        val latch = CountDownLatch(1)
        val job = scope.launch {
            // withTimeoutOrNull stores null if the peers do not answer within timeoutMs.
            result.set(withTimeoutOrNull(timeoutMs) { P2PManager.fetchSegment(key, expectedSize, path) })
        }
        // invokeOnCompletion also fires on cancellation or failure, so the latch is always
        // released.
        job.invokeOnCompletion { latch.countDown() }
        // The extra 500 ms lets the coroutine finish after its own timeout; for example, timeoutMs
        // 2000 waits up to 2500 ms. An interrupted wait counts as no answer.
        val answered = runCatching { latch.await(500 + timeoutMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
        if (!answered) {
            job.cancel()
            Log.d(TAG, "Segmento $key: sin respuesta de peers en ${timeoutMs}ms, se usa el servidor")
            return null
        }
        // Still null if the peers returned nothing, timed out, or the job failed.
        return result.get()
    }

    /**
     * Null only when the call throws. A non-2xx response is returned, and the caller must close
     * it.
     */
    private fun fetchPlaylist(url: String): Response? =
        runCatching {
            httpClient.newCall(Request.Builder().url(url).build()).execute()
        }.onFailure { e ->
            Log.e(TAG, "M3U8 upstream error for ${UrlMasker.mask(url)}: ${e.message}")
        }.getOrNull()

    /**
     * Intenta pasar el canal al nodo sugerido. Si ese nodo no sirve un
     * manifiesto, se sigue en el nodo actual.
     */
    private fun tryMigrate(urlOriginal: String, finalUrl: String): Pair<String, String>? {
        // Every reason to stay on the current node returns null: no host, no suggestion, the same
        // node, a URL that cannot be rewritten, a failed fetch, or a body that is not M3U8.
        val currentNode = P2PManager.hostOf(finalUrl) ?: return null
        val suggested = P2PManager.getSuggestedNode(urlOriginal) ?: return null
        if (suggested == currentNode) return null
        val migratedUrl = rewriteHost(finalUrl, suggested) ?: return null
        val confirm = fetchPlaylist(migratedUrl) ?: return null
        val confirmedUrl = confirm.request.url.toString()
        // A non-2xx response yields an empty string, which fails the #EXTM3U check below; use
        // closes the response either way.
        val confirmContent = confirm.use {
            if (it.isSuccessful) it.body?.string() ?: "" else ""
        }
        if (!confirmContent.trim().startsWith("#EXTM3U")) {
            Log.i(TAG, "El nodo sugerido $suggested no sirvió el manifiesto; se sigue en $currentNode")
            return null
        }
        Log.i(TAG, "Canal pasado del nodo $currentNode al $suggested, donde están los demás peers")
        return confirmedUrl to confirmContent
    }

    fun resolveOrigin(url: String): Pair<String, String> {
        val baseUrl = url.substringBeforeLast("/")
        val origin = runCatching {
            val uri = URI(url)
            val builder = StringBuilder()
            builder.append(uri.scheme)
            builder.append("://")
            builder.append(uri.host)
            if (uri.port != -1) {
                builder.append(":")
                builder.append(uri.port)
            }
            builder.toString()
        }.getOrElse { baseUrl }
        return baseUrl to origin
    }

    fun rewriteHost(url: String, nodo: String): String? = runCatching {
        // Se usa la autoridad en bruto: `userInfo` llega decodificado y no
        // serviría para reconstruir la URL.
        val authority = URI(url).rawAuthority ?: return null
        // Se conserva el usuario; el resto de la URL no se toca.
        val userInfo = authority.substringBeforeLast('@', "")
        val prefix = if (userInfo.isEmpty()) "" else "$userInfo@"
        // The raw authority is located in the original string, so the scheme and everything after
        // the authority keep their exact encoding.
        val index = url.indexOf("//$authority")
        if (index < 0) return null
        val schemeAndSlashes = url.substring(0, index + 2)
        val restOfUrl = url.substring(index + 2 + authority.length)
        "$schemeAndSlashes$prefix$nodo$restOfUrl"
    }.getOrNull()

    private fun isMediaLine(line: String): Boolean =
        !line.isBlank() && !line.startsWith("#") && !line.endsWith(".m3u8")

    /**
     * Anything starting with "http" is treated as absolute. "/a.ts" becomes origin + "/a.ts", and
     * "a.ts" becomes baseUrl + "/a.ts".
     */
    fun resolveUrl(line: String, baseUrl: String, origin: String): String =
        if (!line.startsWith("http")) {
            if (line.startsWith("/")) origin + line else "$baseUrl/$line"
        } else {
            line
        }

    /**
     * "…a.ts?s=188000&x=1" gives 188000, and a missing s gives -1. The regex needs a & or the end
     * right after 1 to 9 digits, so a 10-digit value gives -1 and the result always fits in an
     * Int.
     */
    fun parseSegmentKey(url: String): Int =
        Regex("[?&]s=(\\d{1,9})(?:&|$)").find(url)?.groupValues?.get(1)?.toIntOrNull() ?: -1

    /**
     * The path without the query string; if URI parsing fails, the text before "?".
     */
    fun extractPath(url: String): String =
        runCatching { URI(url).path ?: "" }.getOrElse { url.substringBefore("?") }

    fun rewritePlaylist(
        content: String,
        baseUrl: String,
        origin: String,
        index: MutableMap<Int, String>?,
    ): String {
        // Trailing \r is removed so manifests with CRLF line endings are handled like LF ones.
        val lines = content.lines().map { it.trimEnd('\r') }
        val segLines = lines.filter(::isMediaLine)
        val segKeys = segLines.map { line -> parseSegmentKey(resolveUrl(line, baseUrl, origin)) }
        // La clave de cada segmento es su parámetro `s`. Si falta en algún
        // segmento o se repite, el canal no participa en el P2P y se sirve
        // solo desde el servidor.
        val p2pEnabled = segKeys.isNotEmpty() && segKeys.all { it > 0 } && segKeys.toSet().size == segKeys.size
        if (!p2pEnabled && segKeys.isNotEmpty()) {
            Log.w(TAG, "Manifiesto sin tamaños únicos: este canal se sirve sin P2P")
        }
        val out = StringBuilder()
        for (line in lines) {
            // Tags and blank lines are copied unchanged, including any URI inside a tag.
            if (line.startsWith("#") || line.isBlank()) {
                out.appendLine(line)
                continue
            }
            // Sub-playlists are routed through /hls, so variant manifests are rewritten too when
            // the player requests them.
            val isPlaylist = line.endsWith(".m3u8")
            val fullUrl = resolveUrl(line, baseUrl, origin)
            out.appendLine(
                if (isPlaylist) {
                    "http://127.0.0.1:$port/hls?url=${URLEncoder.encode(fullUrl, "UTF-8")}"
                } else {
                    val encoded = URLEncoder.encode(fullUrl, "UTF-8")
                    // size always carries the parsed value, even when key is -1, so handleSegment
                    // can still check the length.
                    val size = parseSegmentKey(fullUrl)
                    // Con clave -1 el segmento se pide solo al servidor.
                    val key = if (p2pEnabled) size else -1
                    if (key >= 0 && index != null) index[key] = extractPath(fullUrl)
                    "http://127.0.0.1:$port/seg?url=$encoded&key=$key&size=$size"
                },
            )
        }
        return out.toString()
    }

    /**
     * Only the listed codes get their standard reason phrase, and any other code is sent as
     * "Error". For example, 404 gives "HTTP/1.1 404 Not Found". Content-Length is the exact body
     * size.
     */
    private fun writeResponse(out: OutputStream, code: Int, type: String, body: ByteArray) {
        val text = when (code) {
            200 -> "OK"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            500 -> "Internal Server Error"
            502 -> "Bad Gateway"
            503 -> "Service Unavailable"
            else -> "Error"
        }
        val header = "HTTP/1.1 $code $text\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n\r\n"
        out.write(header.toByteArray(Charsets.UTF_8))
        out.write(body)
        out.flush()
    }
}
