package com.melvenia.app.data

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.melvenia.app.data.preferences.PreferencesManager
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Gestor de actualizaciones de MASTV-P2P.
 * Consulta la última versión al panel, al servidor propio o a GitHub Releases,
 * y descarga e instala el APK.
 */
object UpdateManager {

    private const val TAG = "UpdateManager"
    private const val REPO = "example-dev/iptv-updates"
    private val GITHUB_API_URL = "${ServerConfig.GITHUB_API}/repos/$REPO/releases/latest"

    // La web de publicaciones, que se consulta sin usar la API.
    private val GITHUB_WEB_URL = "${ServerConfig.GITHUB_WEB}/$REPO/releases/latest"

    /** Tiempo mínimo entre dos consultas automáticas al arrancar: una hora. */
    private const val ESPERA_ENTRE_COMPROBACIONES_MS = 60L * 60 * 1000

    /** Cliente compartido por todas las consultas. */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    data class UpdateInfo(
        val latestVersion: String = "",
        val downloadUrl: String = "",
        val isAvailable: Boolean = false,
        /** Cómo terminó la consulta; sólo `OK` trae datos válidos. */
        val resultado: ResultStatus = ResultStatus.SIN_RED,
        /** Versión más baja de la que se admite actualizar, o `null` si no la informa nadie. */
        val minima: String? = null,
    )

    enum class ResultStatus { OK, SIN_RED, LIMITE_GITHUB, SIN_PUBLICACION }

    /**
     * Comprobación en segundo plano al arrancar.
     *
     * Enciende el aviso de versión nueva con la última respuesta guardada y,
     * si ya pasó el intervalo desde la última comprobación, vuelve a consultar
     * y guarda la respuesta. No abre ninguna ventana y los fallos se ignoran.
     */
    suspend fun comprobarAlArrancar(prefs: PreferencesManager) {
        try {
            // Aviso con la última respuesta guardada, sin esperar a la red.
            val previa = prefs.comprobacionDeActualizacion()
            if (previa.version.isNotEmpty() &&
                isNewerVersion(previa.version, AppSettings.VERSION_NAME)
            ) {
                AppSettings.updateAvailable = true
                AppSettings.latestVersionAvailable = previa.version
                AppSettings.updateDownloadUrl = previa.url
                AppSettings.actualizacionObligatoria = esObligatoria(previa.minima, previa.version)
            }

            // No se vuelve a preguntar antes de que pase el intervalo.
            val transcurrido = System.currentTimeMillis() - previa.cuando
            if (transcurrido >= 0L && transcurrido < ESPERA_ENTRE_COMPROBACIONES_MS) return

            val check = checkForUpdates()
            if (check.resultado == ResultStatus.OK) {
                prefs.guardarComprobacionDeActualizacion(
                    check.latestVersion,
                    check.downloadUrl,
                    check.minima,
                )
                // Sólo se toca la obligatoriedad cuando alguna fuente informa el mínimo.
                check.minima?.let {
                    AppSettings.actualizacionObligatoria = check.isAvailable &&
                        esObligatoria(it, check.latestVersion)
                }
            }
            if (check.isAvailable) {
                AppSettings.updateAvailable = true
                AppSettings.latestVersionAvailable = check.latestVersion
                AppSettings.updateDownloadUrl = check.downloadUrl
            }
        } catch (_: Throwable) {
            // Comprobación de fondo: un fallo aquí no se enseña al usuario.
        }
    }

    /**
     * Comprueba si hay una versión más nueva. **No abre nada**: sólo devuelve
     * el resultado.
     *
     * Se intenta:
     * 1. El panel propio. Si el servidor propio anuncia una versión más nueva
     *    y su APK está subido, manda la del servidor propio.
     * 2. El `version.json` del servidor propio.
     * 3. La API de GitHub.
     * 4. La web de publicaciones de GitHub.
     *
     * Cada fuente devuelve un `ResultStatus`, con lo que no se confunde un fallo
     * de consulta con "estás al día".
     */
    suspend fun checkForUpdates(): UpdateInfo = withContext(Dispatchers.IO) {
        val desdePanel = consultarAlPanel()
        if (desdePanel.resultado == ResultStatus.OK) {
            val desdeTracker = consultarAlTracker(comprobarApk = false)
            if (desdeTracker.resultado == ResultStatus.OK &&
                isNewerVersion(desdeTracker.latestVersion, desdePanel.latestVersion)
            ) {
                consultarAlTracker()
                    .takeIf { it.resultado == ResultStatus.OK }
                    ?.let { return@withContext it }
            }
            // El mínimo lo aporta el servidor propio cuando contestó.
            val minima = desdeTracker.minima
                .takeIf { desdeTracker.resultado == ResultStatus.OK }
            return@withContext desdePanel.copy(minima = minima)
        }

        val desdeTracker = consultarAlTracker()
        if (desdeTracker.resultado == ResultStatus.OK) return@withContext desdeTracker

        val desdeApi = consultarPorApi()
        if (desdeApi.resultado == ResultStatus.OK) return@withContext desdeApi

        val desdeWeb = consultarPorWeb()
        if (desdeWeb.resultado == ResultStatus.OK) desdeWeb else desdeApi
    }

    /**
     * Pide la versión publicada al panel propio. La URL de descarga lleva el
     * tamaño y, si viene, la huella sha256 del APK.
     */
    private fun consultarAlPanel(): UpdateInfo {
        val respuesta = try {
            val req = Request.Builder()
                .url("${ServerConfig.PANEL_APP}/version")
                .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                .build()
            httpClient.newCall(req).execute()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar el panel: ${e.message}")
            return UpdateInfo(resultado = ResultStatus.SIN_RED)
        }
        return try {
            respuesta.use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "El panel respondió ${resp.code} al pedir la versión")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_RED)
                }
                val cuerpo = resp.body?.string()
                    ?: return@use UpdateInfo(resultado = ResultStatus.SIN_RED)
                val json = JSONObject(cuerpo)

                // La versión puede traer el build pegado tras '+': no forma parte de ella.
                val version = json.texto("version").substringBefore('+').trim()
                val build = json.optInt("build", 0)
                val size = if (json.isNull("size")) -1L else json.optLong("size", -1L)
                val sha256 = json.texto("sha256").lowercase().takeIf { it.matches(SHA256) }.orEmpty()

                // Sin versión o sin tamaño no hay APK utilizable.
                if (version.isEmpty() || size <= 0) {
                    Log.w(TAG, "El panel no trae versión o APK utilizable")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_PUBLICACION)
                }

                Log.i(TAG, "Versión $version según el panel")
                UpdateInfo(
                    latestVersion = version,
                    downloadUrl = "${ServerConfig.PANEL_APP}/descargar?v=$build$size${sha256.takeIf { it.isNotEmpty() } ?: ""}",
                    isAvailable = isNewerVersion(version, AppSettings.VERSION_NAME),
                    resultado = ResultStatus.OK,
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar el panel: ${e.message}")
            UpdateInfo(resultado = ResultStatus.SIN_RED)
        }
    }

    /**
     * La versión que anuncia el `version.json` del servidor propio y la URL
     * de su APK. Con [comprobarApk] se mira además que el APK esté subido.
     */
    private fun consultarAlTracker(comprobarApk: Boolean = true): UpdateInfo {
        val respuesta = try {
            val req = Request.Builder()
                .url("${ServerConfig.UPDATE_BASE}/version.json")
                .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                .build()
            httpClient.newCall(req).execute()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar el servidor propio: ${e.message}")
            return UpdateInfo(resultado = ResultStatus.SIN_RED)
        }
        return try {
            respuesta.use { resp ->
                if (!resp.isSuccessful) {
                    Log.w(TAG, "El servidor respondió ${resp.code} al pedir la versión")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_RED)
                }
                val cuerpo = resp.body?.string()
                    ?: return@use UpdateInfo(resultado = ResultStatus.SIN_RED)
                val json = JSONObject(cuerpo)
                val version = json.optString("version", "").trim()
                val apk = json.optString("apk", "").trim()

                // "apk" se añade a la ruta del servidor: que no pueda salirse de ella.
                val nombreValido = apk.endsWith(".apk", ignoreCase = true) &&
                    !apk.contains('/') && !apk.contains('\\') && !apk.contains("..")

                if (version.isEmpty() || !nombreValido) {
                    Log.w(TAG, "El version.json del servidor no trae versión o APK utilizable")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_PUBLICACION)
                }

                val url = "${ServerConfig.UPDATE_BASE}/$apk"

                if (comprobarApk && !existe(url)) {
                    Log.w(TAG, "El version.json anuncia $apk pero no está subido")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_PUBLICACION)
                }

                Log.i(TAG, "Versión $version según el servidor propio")
                UpdateInfo(
                    latestVersion = version,
                    downloadUrl = url,
                    isAvailable = isNewerVersion(version, AppSettings.VERSION_NAME),
                    resultado = ResultStatus.OK,
                    minima = json.optString("minima", "").trim(),
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar el servidor propio: ${e.message}")
            UpdateInfo(resultado = ResultStatus.SIN_RED)
        }
    }

    /**
     * Consulta la API de GitHub. Un 403/429 o el cupo a cero se informa como
     * `LIMITE_GITHUB`, no como que no haya versiones.
     */
    private fun consultarPorApi(): UpdateInfo {
        val respuesta = try {
            val apiRequest = Request.Builder().url(GITHUB_API_URL)
                .header("Accept", "application/vnd.github.v3+json")
                .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                .build()
            httpClient.newCall(apiRequest).execute()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar la API: ${e.message}")
            return UpdateInfo(resultado = ResultStatus.SIN_RED)
        }

        if (!respuesta.isSuccessful) {
            val agotado = respuesta.header("X-RateLimit-Remaining") == "0"
            val codigo = respuesta.code
            respuesta.close()
            Log.w(TAG, "La API respondió $codigo (cupo agotado: $agotado)")
            return UpdateInfo(
                resultado = when {
                    agotado -> ResultStatus.LIMITE_GITHUB
                    codigo == 403 || codigo == 429 -> ResultStatus.LIMITE_GITHUB
                    else -> ResultStatus.SIN_RED
                }
            )
        }

        return try {
            respuesta.use { resp ->
                val cuerpo = resp.body?.string() ?: return@use UpdateInfo()
                val json = JSONObject(cuerpo)
                val version = json.optString("tag_name", "").removePrefix("").trim()

                var downloadUrl = ""
                val assets = json.optJSONArray("assets")
                if (assets != null) {
                    for (i in 0 until assets.length()) {
                        val asset = assets.getJSONObject(i)
                        val name = asset.optString("name", "")
                        if (name.endsWith(".apk", ignoreCase = true)) {
                            downloadUrl = asset.optString("browser_download_url", "")
                            break
                        }
                    }
                }

                if (version.isEmpty() || downloadUrl.isEmpty()) {
                    Log.w(TAG, "La API no trae versión o APK adjunto")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_PUBLICACION)
                }
                UpdateInfo(
                    latestVersion = version,
                    downloadUrl = downloadUrl,
                    isAvailable = isNewerVersion(version, AppSettings.VERSION_NAME),
                    resultado = ResultStatus.OK,
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar la API: ${e.message}")
            UpdateInfo(resultado = ResultStatus.SIN_RED)
        }
    }

    /**
     * Averigua la última versión sin usar la API: "latest" redirige a
     * ".../releases/tag/<tag>" y de ahí se saca el tag. Se comprueba además
     * que el APK exista en la ruta esperada.
     */
    private fun consultarPorWeb(): UpdateInfo {
        val respuesta = try {
            val req = Request.Builder()
                .url(GITHUB_WEB_URL)
                .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                .build()
            clienteSinSeguirRedirecciones.newCall(req).execute()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar la página de publicaciones: ${e.message}")
            return UpdateInfo(resultado = ResultStatus.SIN_RED)
        }

        return try {
            respuesta.use { resp ->
                val location = resp.header("Location").orEmpty()
                if ("/releases/tag/" !in location) {
                    Log.w(TAG, "La página de publicaciones no redirigió a una versión")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_RED)
                }

                val tag = location.substringAfter("/releases/tag/").trimEnd('/')
                val version = tag.removePrefix("").trim()
                if (version.isEmpty()) {
                    return@use UpdateInfo(resultado = ResultStatus.SIN_PUBLICACION)
                }

                // El APK adjunto como "MASTV-P2P-<tag>.apk", en la ruta de descarga.
                val downloadUrl = "${ServerConfig.GITHUB_WEB}/$REPO/releases/download/$tag/MASTV-P2P-$tag.apk"
                if (!existe(downloadUrl)) {
                    Log.w(TAG, "La versión $version no tiene APK en la ruta esperada")
                    return@use UpdateInfo(resultado = ResultStatus.SIN_PUBLICACION)
                }

                Log.i(TAG, "Versión $version averiguada sin usar la API")
                UpdateInfo(
                    latestVersion = version,
                    downloadUrl = downloadUrl,
                    isAvailable = isNewerVersion(version, AppSettings.VERSION_NAME),
                    resultado = ResultStatus.OK,
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo consultar la página de publicaciones: ${e.message}")
            UpdateInfo(resultado = ResultStatus.SIN_RED)
        }
    }

    /**
     * ¿Es obligatorio actualizar? Sí cuando la instalada está por debajo de la
     * mínima y la última publicada llega al menos a esa mínima.
     */
    fun esObligatoria(
        minima: String,
        ultima: String,
        instalada: String = AppSettings.VERSION_NAME,
    ): Boolean = minima.isNotEmpty() &&
        isNewerVersion(minima, instalada) &&
        !isNewerVersion(minima, ultima)

    /** ¿Responde con éxito una petición HEAD a la URL? */
    private fun existe(url: String): Boolean {
        val respuesta = try {
            val head = Request.Builder().url(url).head()
                .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                .build()
            httpClient.newCall(head).execute()
        } catch (e: Exception) {
            return false
        }
        return respuesta.use { it.isSuccessful }
    }

    /** Cliente sin redirecciones, para leer el `Location`. */
    private val clienteSinSeguirRedirecciones: OkHttpClient by lazy {
        httpClient.newBuilder().followRedirects(false).followSslRedirects(false).build()
    }

    /** Fichero en caché donde se guarda el APK de una versión. */
    private fun ficheroDe(version: String, context: Context): File {
        val name = version.filter { it.isLetterOrDigit() || it == '.' }.ifEmpty { "nueva" }
        return File(context.cacheDir, "mastv_update_$name.apk")
    }

    /**
     * El APK de esa versión si ya está descargado y cuadra con lo anunciado:
     * tamaño y huella de la URL o, si la URL no los trae, el Content-Length.
     * Si no, null.
     */
    suspend fun apkYaDescargado(url: String, version: String, context: Context): File? =
        withContext(Dispatchers.IO) {
            val file = ficheroDe(version, context)
            if (!file.exists() || file.length() <= 0L) return@withContext null

            val esperado = esperadoDe(url)
            if (esperado != null) {
                return@withContext try {
                    file.takeIf { coincide(it, esperado) }?.also {
                        Log.i(TAG, "Se reaprovecha el APK $version ya descargado")
                    }
                } catch (e: Exception) {
                    null
                }
            }

            val size = try {
                val head = Request.Builder().url(url).head()
                    .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                    .build()
                httpClient.newCall(head).execute().use { resp ->
                    if (!resp.isSuccessful) -1L
                    else resp.header("Content-Length")?.toLongOrNull() ?: -1L
                }
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo comprobar el APK guardado: ${e.message}")
                return@withContext null
            }

            if (size > 0L && size == file.length()) {
                Log.i(TAG, "Se reaprovecha el APK $version ya descargado")
                file
            } else {
                null
            }
        }

    /**
     * Descarga el APK en cachedir y reporta el progreso (0–1). Devuelve el
     * fichero, o null si la descarga no llegó a completarse o no cuadra con
     * lo anunciado.
     */
    suspend fun downloadApk(
        url: String,
        version: String,
        context: Context,
        onProgress: (Float) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        val file = ficheroDe(version, context)
        // Se borran los APK que quedaron de otras versiones.
        try {
            context.cacheDir.listFiles { f -> isOldUpdateFile(file, f) }
                ?.forEach { it.delete() }
        } catch (_: Throwable) {
            // Limpieza opcional: un fallo aquí no impide la descarga.
        }

        try {
            val request = Request.Builder().url(url)
                .header("User-Agent", "MASTV-P2P-Android/${AppSettings.VERSION_NAME}")
                .build()
            val respuesta = httpClient.newCall(request).execute()
            if (!respuesta.isSuccessful) {
                respuesta.close()
                return@withContext null
            }
            val body = respuesta.body
            if (body == null) {
                respuesta.close()
                return@withContext null
            }
            val total = body.contentLength()

            respuesta.use {
                body.byteStream().use { input ->
                    FileOutputStream(file).use { output ->
                        var descargado = 0L
                        val buffer = ByteArray(8 * 1024)
                        var leido: Int
                        while (input.read(buffer).also { leido = it } != -1) {
                            output.write(buffer, 0, leido)
                            descargado += leido
                            if (total > 0) onProgress(descargado.toFloat() / total)
                        }
                    }
                }
            }

            // Lo bajado debe cuadrar con el tamaño y la huella anunciados en la URL.
            val esperado = esperadoDe(url)
            if (esperado != null && !coincide(file, esperado)) {
                Log.w(TAG, "El APK bajado no coincide con el tamaño o el sha256 anunciados: se descarta")
                file.delete()
                return@withContext null
            }
            return@withContext file
        } catch (e: Exception) {
            // Continúa al borrado de abajo.
        }

        // La descarga falló a medias: lo parcial no es un APK.
        if (file.exists()) file.delete()
        return@withContext null
    }

    /** ¿Cuadra el fichero con el tamaño y, si la hay, la huella esperados? */
    private fun coincide(file: File, esperado: ExpectedApk): Boolean =
        file.length() == esperado.size && (
            esperado.sha256.isEmpty() || sha256De(file) == esperado.sha256
            )

    /** Restos de otras versiones: ficheros `mastv_update*` que no son el de ésta. */
    private fun isOldUpdateFile(file: File, f: File): Boolean =
        f.name.startsWith("mastv_update") && f.name != file.name

    /** Huella del fichero, leída por trozos. */
    private fun sha256De(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "".format(it) }
    }

    /** Texto de una clave, o vacío si falta o es null. */
    private fun JSONObject.texto(clave: String): String =
        if (isNull(clave)) "" else optString(clave, "")

    /** Tamaño y huella que se esperan del APK. */
    internal class ExpectedApk(val size: Long, val sha256: String) {
        override fun equals(other: Any?): Boolean =
            other is ExpectedApk && size == other.size && sha256 == other.sha256
        override fun hashCode(): Int = 31 * size.hashCode() + sha256.hashCode()
        override fun toString(): String = "Esperado(tamano=$size, sha256=$sha256)"
    }

    /**
     * Tamaño y huella anunciados en el fragmento (`#...`) de la URL, o null si
     * no trae un tamaño válido. Una huella mal formada se deja vacía.
     */
    internal fun esperadoDe(url: String): ExpectedApk? {
        val fragmento = url.substringAfter('#', "")
        if (fragmento.isEmpty()) return null
        val llaves = fragmento.split(*charArrayOf())
            .mapNotNull { pieza ->
                val partes = pieza.split(*charArrayOf(), limit = 2)
                if (partes.size == 2) partes[0] to partes[1] else null
            }
            .toMap()

        val tamano = llaves[""]?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        val sha = llaves[""]?.lowercase().orEmpty()
            .takeIf { it.matches(SHA256) }.orEmpty()
        return ExpectedApk(tamano, sha)
    }

    private val SHA256 = Regex("")

    /**
     * Lanza el instalador del sistema. Devuelve false si no pudo abrirse.
     */
    fun installApk(context: Context, file: File): Boolean {
        return try {
            val apkUri = FileProvider.getUriForFile(
                context, "${context.packageName}.provider", file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo lanzar el instalador: ${e.message}")
            false
        }
    }

    /** Compara dos versiones tipo "1.0.3". true si [latest] es más nueva. */
    fun isNewerVersion(latest: String, current: String): Boolean {
        return try {
            val latestParts = latest.split(".").map { it.trim().toIntOrNull() ?: 0 }
            val currentParts = current.split(".").map { it.trim().toIntOrNull() ?: 0 }
            val length = maxOf(latestParts.size, currentParts.size)
            for (i in 0 until length) {
                val l = latestParts.getOrElse(i) { 0 }
                val c = currentParts.getOrElse(i) { 0 }
                if (l > c) return true
                if (l < c) return false
            }
            false
        } catch (e: Exception) {
            false
        }
    }
}
