package app.ui.browse

import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.EpisodeInfo
import com.melvenia.app.data.model.SeriesInfoResponse
import com.melvenia.app.data.model.SeriesItem

/**
 * Estado de la pantalla de series: categorías con conteos, cuadrícula filtrada por la búsqueda,
 * serie seleccionada con su info (temporadas y episodios) y URL en reproducción ("" = ninguna).
 * favoriteIds guarda seriesId, como los favoritos de series en PreferencesManager.
 */
data class SelectionState(
    val categories: List<Category> = emptyList(),
    val series: List<SeriesItem> = emptyList(),
    val selectedCategory: Category? = null,
    val searchQuery: String = "",
    val selectedSeries: SeriesItem? = null,
    val seriesInfo: SeriesInfoResponse? = null,
    val selectedSeason: Int = 1,
    val isLoading: Boolean = false,
    val playUrl: String = "",
    val favoriteIds: Set<Int> = emptySet(),
    val categoryCounts: Map<String, Int> = emptyMap(),
) {
    /** Temporadas de la serie seleccionada; vacío mientras no hay info. */
    val seasons: List<Int>
        get() = seriesInfo?.seasonNumbers ?: emptyList()

    /** Episodios de la temporada seleccionada. */
    val episodes: List<EpisodeInfo>
        get() = seriesInfo?.episodesOf(selectedSeason) ?: emptyList()
}
