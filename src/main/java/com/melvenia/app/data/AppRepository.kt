/*
 * Holds one shared login session and the catalog downloaded for it. autenticar tries server URLs
 * in order, calling initialize and then login until one server accepts. Once a session exists,
 * loadAllData fills the six catalog lists through obtener, which serves fresh CatalogCache entries
 * before going to the network. The refresh methods go through refrescar, which always downloads
 * and keeps the current list when a download fails. The public lists feed the parental filters,
 * and clearSession resets every field.
 */
package com.melvenia.app.data

import android.content.Context
import catalog.CatalogCache
import com.melvenia.app.data.api.ApiClient
import com.melvenia.app.data.api.TrackerApi
import com.melvenia.app.data.api.XtreamApi
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.LiveStream
import com.melvenia.app.data.model.LoginResponse
import com.melvenia.app.data.model.SeriesInfoResponse
import com.melvenia.app.data.model.SeriesItem
import com.melvenia.app.data.model.VodStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * As a Kotlin object there is one instance per process, so every caller reads and writes the same
 * credentials, clients and lists.
 */
object AppRepository {

    /**
     * Null until initialize runs; a failed autenticar and clearSession set it back to null, so
     * calls that use api!! need a session first.
     */
    private var api: XtreamApi? = null
    /**
     * Built once and kept across later initialize calls; only clearSession drops it. It stays null
     * if creating it throws, and then refreshP2PChannels just returns 0.
     */
    private var trackerApi: TrackerApi? = null
    private var credentials: Credentials? = null

    var liveCategories: List<Category> = emptyList()
    var liveStreams: List<LiveStream> = emptyList()
    var vodCategories: List<Category> = emptyList()
    var vodStreams: List<VodStream> = emptyList()
    var seriesCategories: List<Category> = emptyList()
    var seriesList: List<SeriesItem> = emptyList()
    /**
     * Positive channel ids parsed from the tracker's last answer; emptied when that call fails.
     */
    var p2pActiveChannelIds: Set<Int> = emptySet()

    data class Credentials(val baseUrl: String, val username: String, val password: String)

    val usuarioActual: String?
        get() = credentials?.username

    /**
     * okhttp3's Credentials.basic encodes username:password as an HTTP Basic value; null while
     * there is no session.
     */
    val basicAuthHeader: String?
        get() = credentials?.let { okhttp3.Credentials.basic(it.username, it.password) }

    /**
     * Both must be set; autenticar and clearSession clear them together.
     */
    fun haySesion(): Boolean = credentials != null && api != null

    /**
     * Replaces the credentials and the client on every call without touching the network; login is
     * what checks them.
     */
    fun initialize(baseUrl: String, username: String, password: String) {
        credentials = Credentials(baseUrl, username, password)
        api = ApiClient.create(baseUrl, username, password)
        if (trackerApi == null) {
            trackerApi = runCatching { ApiClient.createTracker(ServerConfig.TRACKER_URL) }.getOrNull()
        }
    }

    // Intenta autenticarse contra cada servidor disponible y devuelve la
    // URL del que respondió. Si la URL preferida falla, prueba con las del
    // array SERVERS.
    suspend fun autenticar(
        username: String,
        password: String,
        urlPreferida: String? = null
    ): Result<String> {
        // The preferred URL goes first and is removed from the rest to avoid a second try; with
        // preferida B and SERVERS [A, B, C] the order is B, A, C.
        val candidatos = buildList {
            if (urlPreferida != null) add(urlPreferida)
            addAll(ServerConfig.SERVERS.filter { it != urlPreferida })
        }
        var ultimoError: Throwable? = null
        // Anything that escapes the loop, such as a rethrown cancellation, clears the session
        // before it propagates.
        try {
            for ((i, url) in candidatos.withIndex()) {
                try {
                    initialize(url, username, password)
                    login()
                    // On success the fields stay set up for this URL, so later calls use the
                    // server that answered.
                    return Result.success(url)
                } catch (e: Throwable) {
                    // Cancellation must propagate; treating it as a server failure would keep the
                    // loop running after the coroutine was cancelled.
                    if (e is CancellationException) throw e
                    ultimoError = e
                    // Si el servidor respondió con error de credenciales no
                    // tiene sentido insistir en otros servidores.
                    if (esErrorDeCredenciales(e)) break
                    // Waits 300 ms between candidates, but not after the last one.
                    if (i < candidatos.lastIndex) delay(300)
                }
            }
        } catch (e: Throwable) {
            api = null
            credentials = null
            throw e
        }
        // Every candidate failed or a credential error stopped the loop, so no half-set session is
        // left behind.
        api = null
        credentials = null
        // An empty candidate list reaches here with no error recorded.
        return Result.failure(ultimoError ?: IllegalStateException("No hay servidores configurados"))
    }

    /**
     * Decides by message text only, and a null message counts as no match. The "Credenciales
     * incorrectas" thrown by login matches through "Credenciales".
     */
    fun esErrorDeCredenciales(e: Throwable): Boolean {
        val mensaje = e.message ?: return false
        return mensaje.contains("401") ||
            mensaje.contains("incorrecto", ignoreCase = true) ||
            mensaje.contains("Credenciales", ignoreCase = true)
    }

    suspend fun login(): LoginResponse {
        val creds = credentials ?: throw IllegalStateException("Repository no inicializado")
        val response = api!!.login(creds.username, creds.password)
        // An HTTP success still counts as a failed login unless userInfo.auth is exactly 1.
        if (response.userInfo.auth != 1) {
            throw IllegalStateException("Credenciales incorrectas")
        }
        return response
    }

    // Vuelve a descargar categorías y canales en vivo; si la descarga
    // falla o viene vacía se conservan los datos actuales.
    suspend fun refreshLiveContent(ctx: Context) {
        // With no session this returns quietly and leaves the lists untouched.
        val user = credentials?.username ?: return
        val pass = credentials?.password ?: return
        // Each list is fetched on its own, so a failed category download does not stop the stream
        // download.
        liveCategories = refrescar(
            ctx, user, "canales-cat", liveCategories
        ) { api!!.getLiveCategories(user, pass) }

        liveStreams = refrescar(
            ctx, user, "canales", liveStreams
        ) { api!!.getLiveStreams(user, pass) }
    }

    suspend fun getSeriesInfo(seriesId: Int): SeriesInfoResponse {
        val creds = credentials ?: throw IllegalStateException("Repository no inicializado")
        return api!!.getSeriesInfo(creds.username, creds.password, seriesId = seriesId)
    }

    // Consulta qué canales tienen espectadores P2P activos y devuelve
    // cuántos son. Si el tracker no está disponible o falla devuelve 0.
    suspend fun refreshP2PChannels(): Int {
        // The tracker does not depend on the login credentials, only on having been created.
        val tracker = trackerApi ?: return 0
        return runCatching {
            val response = tracker.getActiveP2PChannels()
            // Ids are strings: "12" becomes 12, while "abc", "0" and "-3" are dropped, and the set
            // removes duplicates.
            p2pActiveChannelIds = response.channels
                .mapNotNull { it.channelId.toIntOrNull() }
                .filter { it > 0 }
                .toSet()
            p2pActiveChannelIds.size
        }.getOrElse {
            p2pActiveChannelIds = emptySet()
            0
        }
    }

    suspend fun refreshSeriesContent(ctx: Context) {
        val user = credentials?.username ?: return
        val pass = credentials?.password ?: return
        seriesCategories = refrescar(
            ctx, user, "series-cat", seriesCategories
        ) { api!!.getSeriesCategories(user, pass) }

        seriesList = refrescar(
            ctx, user, "series", seriesList
        ) { api!!.getSeriesList(user, pass) }
    }

    suspend fun refreshVodContent(ctx: Context) {
        val user = credentials?.username ?: return
        val pass = credentials?.password ?: return
        vodCategories = refrescar(
            ctx, user, "peliculas-cat", vodCategories
        ) { api!!.getVodCategories(user, pass) }

        vodStreams = refrescar(
            ctx, user, "peliculas", vodStreams
        ) { api!!.getVodStreams(user, pass) }
    }

    fun buildLiveUrl(streamId: Int, format: String = AppSettings.streamFormat): String {
        val creds = credentials ?: return ""
        return "${creds.baseUrl.trimEnd('/')}/live/${creds.username}/${creds.password}/$streamId.$format"
    }

    /**
     * Same shape as the live URL under /movie/, with the extension supplied by the caller.
     */
    fun buildVodUrl(streamId: Int, ext: String): String {
        val creds = credentials ?: return ""
        return "${creds.baseUrl.trimEnd('/')}/movie/${creds.username}/${creds.password}/$streamId.$ext"
    }

    /**
     * Episode ids are strings, used as given.
     */
    fun buildSeriesEpisodeUrl(episodeId: String, ext: String): String {
        val creds = credentials ?: return ""
        return "${creds.baseUrl.trimEnd('/')}/series/${creds.username}/${creds.password}/$episodeId.$ext"
    }

    // Carga todo el catálogo informando el progreso.
    suspend fun loadAllData(ctx: Context, onProgress: (Float, String) -> Unit) {
        // Unlike the refresh methods, a missing session throws here.
        val user = credentials?.username ?: throw IllegalStateException("Sesión no inicializada")
        val pass = credentials?.password ?: throw IllegalStateException("Sesión no inicializada")

        // Fixed progress fractions, one before each of the six sections, then 1.0 at the end.
        onProgress(0.10f, "Cargando categorías de canales...")
        liveCategories = obtener(ctx, user, "canales-cat", Array<Category>::class.java) {
            api!!.getLiveCategories(user, pass)
        }

        onProgress(0.30f, "Cargando canales...")
        liveStreams = obtener(ctx, user, "canales", Array<LiveStream>::class.java) {
            api!!.getLiveStreams(user, pass)
        }

        onProgress(0.50f, "Cargando categorías de películas...")
        vodCategories = obtener(ctx, user, "peliculas-cat", Array<Category>::class.java) {
            api!!.getVodCategories(user, pass)
        }

        onProgress(0.65f, "Cargando películas...")
        vodStreams = obtener(ctx, user, "peliculas", Array<VodStream>::class.java) {
            api!!.getVodStreams(user, pass)
        }

        onProgress(0.80f, "Cargando categorías de series...")
        seriesCategories = obtener(ctx, user, "series-cat", Array<Category>::class.java) {
            api!!.getSeriesCategories(user, pass)
        }

        onProgress(0.92f, "Cargando series...")
        seriesList = obtener(ctx, user, "series", Array<SeriesItem>::class.java) {
            api!!.getSeriesList(user, pass)
        }

        // Si al terminar todo no se obtuvo ningún contenido, ninguna
        // fuente funciono: se avisa en vez de devolver exito vacio.
        if (liveStreams.isEmpty() && vodStreams.isEmpty() && seriesList.isEmpty()) {
            throw IllegalStateException(
                "No se pudo conectar al servidor. Verifica tu conexión a internet."
            )
        }

        onProgress(1.0f, "¡Listo!")
    }

    // Contenido visible segun Control Parental: oculta el contenido que
    // pertenece a categorias adultas. Cuando el parental esta desactivado
    // devuelve el catalogo completo.

    fun canalesVisibles(): List<LiveStream> {
        // With parental control off, the stored list itself is returned unfiltered.
        if (!AppSettings.parentalEnabled) return liveStreams
        // Which categories count as adult is decided by AppSettings from the loaded live
        // categories.
        val ocultas = AppSettings.idsDeCategoriasAdultas(liveCategories)
        // Streams in a hidden category are removed; all other streams are kept.
        return liveStreams.filter { it.categoryId !in ocultas }
    }

    fun peliculasVisibles(): List<VodStream> {
        if (!AppSettings.parentalEnabled) return vodStreams
        val ocultas = AppSettings.idsDeCategoriasAdultas(vodCategories)
        return vodStreams.filter { it.categoryId !in ocultas }
    }

    fun seriesVisibles(): List<SeriesItem> {
        if (!AppSettings.parentalEnabled) return seriesList
        val ocultas = AppSettings.idsDeCategoriasAdultas(seriesCategories)
        return seriesList.filter { it.categoryId !in ocultas }
    }

    // Devuelve una sección del catálogo. Si hay cache fresco lo devuelve
    // sin tocar la red. Si la descarga falla o viene vacía, se usan los
    // datos del cache aunque esté viejo.
    private suspend fun <T> obtener(
        ctx: Context, user: String, seccion: String,
        tipo: Class<Array<T>>, descargar: suspend () -> List<T>
    ): List<T> {
        // A fresh entry that load cannot read (null) falls through to the network.
        if (CatalogCache.isFresh(ctx, seccion, user)) {
            CatalogCache.load(ctx, seccion, user, tipo)?.let { return it }
        }

        // Any download exception becomes null, so a failed section does not abort loadAllData.
        val fresco = runCatching { descargar() }.getOrNull()

        // An empty download counts as a failure and is not saved, so an empty answer never
        // overwrites a good cache. Past this point fresco is null or empty, and the stale cache is
        // tried before an empty list.
        if (!fresco.isNullOrEmpty()) {
            CatalogCache.save(ctx, seccion, user, fresco)
            return fresco
        }

        // Sin red o sin datos: se devuelve lo que haya en cache aunque sea viejo.
        return CatalogCache.load(ctx, seccion, user, tipo) ?: fresco ?: emptyList()
    }

    // Borra la sesión y los datos cargados.
    fun clearSession() {
        // trackerApi is dropped too, so the next initialize builds it again.
        api = null
        trackerApi = null
        credentials = null
        liveCategories = emptyList()
        liveStreams = emptyList()
        vodCategories = emptyList()
        vodStreams = emptyList()
        seriesCategories = emptyList()
        seriesList = emptyList()
        p2pActiveChannelIds = emptySet()
    }

    /**
     * Unlike obtener, this never reads the cache: on failure it falls back to the in-memory list.
     * With 50 channels loaded and a failed download, the 50 stay.
     */
    private suspend fun <T> refrescar(
        ctx: Context,
        user: String,
        seccion: String,
        actual: List<T>,
        descargar: suspend () -> List<T>
    ): List<T> {
        val fresco = runCatching { descargar() }.getOrNull()
        // Only a non-empty result replaces the list and updates the cache for this user and
        // section.
        if (!fresco.isNullOrEmpty()) {
            CatalogCache.save(ctx, seccion, user, fresco)
            return fresco
        }
        return actual
    }
}
