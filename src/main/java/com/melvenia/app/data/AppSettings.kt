package com.melvenia.app.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melvenia.app.data.model.Category
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

object AppSettings {
    const val FORMAT_HLS = "m3u8"
    const val FORMAT_TS = "ts"

    val streamFormat: String = FORMAT_HLS

    // Motor de reproduccion por tipo de contenido.
    const val RENDERER_DEFAULT = "default"
    const val RENDERER_NATIVE = "native"

    var playerRendererChannels: String = RENDERER_DEFAULT
    var playerRendererMovies: String = RENDERER_DEFAULT
    var playerRendererSeries: String = RENDERER_DEFAULT

    // Version sin el sufijo que sigue al '-'.
    val VERSION_NAME = "1.0.87".substringBefore('-')

    // Control parental: estado reactivo (StateFlow) para que la UI reaccione al instante al bloqueo.
    private val _parentalActivo = MutableStateFlow(false)
    val parentalActivo = _parentalActivo.asStateFlow()

    // PIN parental guardado en RAM.
    var parentalPin: String = ""
    /**
     * Reads and writes the StateFlow itself, so setting this notifies parentalActivo collectors at
     * once.
     */
    var parentalEnabled: Boolean
        get() = _parentalActivo.value
        set(valor) { _parentalActivo.value = valor }

    /**
     * Compose state, so writes here recompose any UI that reads these values.
     */
    var updateAvailable by mutableStateOf(false)
    var latestVersionAvailable by mutableStateOf("")
    var updateDownloadUrl by mutableStateOf("")
    // Indica si la actualización es obligatoria.
    var actualizacionObligatoria by mutableStateOf(false)

    // Palabras clave para detectar categorías para adultos
    private val PALABRAS_ADULTAS = listOf("xxx", "18+", "adult", "adulto", "porno", "erotic", "hentai", "xvideos", "porn")

    fun esCategoriaDeAdultos(nombre: String): Boolean {
        // Locale.ROOT keeps lowercasing the same on every device language, so keywords containing
        // 'i' still match.
        val minusculas = nombre.lowercase(Locale.ROOT)
        // Substring match, not whole word: any name containing a keyword counts, and an empty name
        // never matches.
        return PALABRAS_ADULTAS.any { minusculas.contains(it) }
    }

    // Devuelve los IDs de las categorías que se consideran para adultos, en base a su nombre.
    fun idsDeCategoriasAdultas(categorias: List<Category>): Set<String> =
        categorias.filter { esCategoriaDeAdultos(it.categoryName) }.map { it.categoryId }.toSet()
}
