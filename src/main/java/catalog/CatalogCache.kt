/*
 * Caches lists per (type, user) as GZIP-compressed JSON files under the app's files directory,
 * using one shared Gson instance. save encodes to a temporary file under a per-file Mutex, moves
 * it over the target, then deletes older same-type files for that user whose names lack the hash.
 * load decodes a file back into a list. cacheAgeMillis and isFresh measure age from the file's
 * last-modified time, so each save resets it.
 */
package catalog

import android.content.Context
import android.text.format.DateUtils
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object CatalogCache {
    private const val BUFFER_KB = 8

    private val gson = Gson()

    /**
     * Maps each cache file name to one Mutex, created on first save and kept for the process
     * lifetime, so saves to the same file run one at a time within this process.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    private fun cacheDir(context: Context): File =
        File(context.filesDir, "catalogos").apply { mkdirs() }


    private fun buildFile(context: Context, type: String, usuario: String): File {
        // Keeps only letters and digits, so "ana.m@x" becomes "anamx". The hex hashCode suffix
        // keeps users whose names strip to the same text in separate files.
        val safeName = usuario.filter { it.isLetterOrDigit() }
        val usuarioHash = Integer.toHexString(usuario.hashCode())
        return File(cacheDir(context), "$type-${safeName}-$usuarioHash.json.gz")
    }

    /** Antigüedad del caché por (tipo, usuario). Devuelve null si no existe. */
    fun cacheAgeMillis(ctx: Context, seccion: String, usuario: String): Long? {
        val f = buildFile(ctx, seccion, usuario)
        return if (f.exists()) System.currentTimeMillis() - f.lastModified() else null
    }

    /** Guarda lista en GZIP. Sobrescribe SOLO ese (tipo, usuario). No hace nada si la lista está vacía. */
    suspend fun <T> save(context: Context, type: String, usuario: String, list: List<T>) {
        // An empty list returns before any I/O, so an existing cache for this (type, user) stays
        // as it was.
        if (list.isEmpty()) return
        withContext(Dispatchers.IO) {
            val target = buildFile(context, type, usuario)

            val lock = locks.getOrPut(target.name) { Mutex() }

            lock.withLock {
                val tmp = File(target.absolutePath + ".tmp")
                // Any exception from writing, renaming or cleanup is caught here; onFailure
                // removes the temporary file and nothing is rethrown to the caller.
                runCatching {
                    OutputStreamWriter(
                        GZIPOutputStream(BufferedOutputStream(FileOutputStream(tmp), BUFFER_KB * 1024)),
                        Charsets.UTF_8
                    ).use { osw -> gson.toJson(list, osw) } // ← SIEMPRE Gson

                    // When the first rename fails, the target is deleted and the rename is tried
                    // once more.
                    if (!tmp.renameTo(target)) {
                        target.delete()
                        tmp.renameTo(target)
                    }
                    // Borra otros archivos de este tipo cuyo nombre sea tipo-usuario sin hash
                    cacheDir(context).listFiles { file: File ->
                        file.name.startsWith("$type-") &&
                                file.name != target.name &&
                                file.name.removeSuffix(".json.gz")
                                    .removePrefix("$type-") == usuario.filter { it.isLetterOrDigit() }
                    }?.forEach { it.delete() }
                }.onFailure { tmp.delete() }
            }
        }
    }


    /** Carga con GZIP + Gson; filtra vacíos; null si no hay válidos. */
    internal suspend fun <T> load(
        context: Context,
        type: String,
        usuario: String,
        clazz: Class<Array<T>>,
    ): List<T>? =
        withContext(Dispatchers.IO) {
            val f = buildFile(context, type, usuario)
            if (!f.exists()) return@withContext null
            // A read or parse failure, like an empty decoded array, ends as null, the same result
            // as a missing file.
            runCatching {
                val arr: Array<T> = InputStreamReader(
                    GZIPInputStream(
                        BufferedInputStream(
                            FileInputStream(f),
                            BUFFER_KB * 1024
                        )
                    ),
                    Charsets.UTF_8
                ).use { reader -> gson.fromJson(reader, clazz) }
                arr.toList()
            }.getOrNull()?.takeIf { it.isNotEmpty() }
        }

    /** True si el caché existe y tiene menos de 24h */
    fun isFresh(ctx: Context, seccion: String, usuario: String): Boolean {
        // A missing file counts as Long.MAX_VALUE age, so it is never fresh. A file saved three
        // hours ago gives 10,800,000 ms, below DAY_IN_MILLIS (86,400,000), so the result is true.
        val age = cacheAgeMillis(ctx, seccion, usuario) ?: Long.MAX_VALUE
        return age < DateUtils.DAY_IN_MILLIS
    }



}
