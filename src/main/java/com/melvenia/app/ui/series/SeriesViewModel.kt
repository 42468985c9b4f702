/*
 * Keeps the series browsing screen's state in one SelectionState flow: categories with
 * per-category counts, the active category's series, search text, the chosen series with its
 * fetched info and season, and a playback URL. Init subscribes to favourites and the adult-filter
 * flag, then calls recargar, which rebuilds the categories and selects the first. recargar and
 * selectCategory set baseCategoria, which onSearchChange filters off the main thread. selectSeries
 * loads series info asynchronously and discards the result if the selection changed in the
 * meantime.
 */
package com.melvenia.app.ui.series

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.ui.browse.SelectionState
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.ALL_SERIES_CATEGORY
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.EpisodeInfo
import com.melvenia.app.data.model.SeriesInfoResponse
import com.melvenia.app.data.model.SeriesItem
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SeriesViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesManager(application)

    private val _state = MutableStateFlow(SelectionState())
    val state: StateFlow<SelectionState> = _state.asStateFlow()

    // Estado del filtro de adultos actualmente aplicado al catálogo de series.
    private var filtroAplicado = AppSettings.parentalEnabled

    /** Series de la categoría activa, base de la búsqueda. */
    private var baseCategoria: List<SeriesItem> = emptyList()
    /**
     * Holds only the latest search coroutine. It is cancelled before each new search and whenever
     * baseCategoria is replaced.
     */
    private var busquedaJob: Job? = null

    init {
        viewModelScope.launch {
            prefs.seriesFavoritesFlow.collect { favIds ->
                _state.update { current -> current.copy(favoriteIds = favIds.toSet()) }
            }
        }
        viewModelScope.launch {
            // Comparing with filtroAplicado means an emission equal to the value read at
            // construction causes no second reload; only real changes rebuild the catalogue.
            AppSettings.parentalActivo.collect { activo ->
                if (activo != filtroAplicado) {
                    filtroAplicado = activo
                    recargar()
                }
            }
        }
        // Builds the initial categories and series at once, without waiting for either collector.
        recargar()
    }

    /** Conteos de series visibles por categoría. */
    private fun buildCategoryCounts(): Map<String, Int> {
        val visibles = AppRepository.seriesVisibles()
        val counts = mutableMapOf<String, Int>()
        // The all-series entry counts every visible series, including those with a null or empty
        // categoryId, which get no entry of their own. Example: categoryIds "3", "3", null give
        // {all: 3, "3": 2}.
        counts[ALL_SERIES_CATEGORY.categoryId] = visibles.size
        visibles.groupBy { it.categoryId ?: "" }.forEach { (catId, list) ->
            if (catId.isNotEmpty()) counts[catId] = list.size
        }
        return counts
    }

    /** Categorías a mostrar. Con filtro de adultos ON, oculta las categorías de adultos. */
    private fun filteredCategories(conContenido: Map<String, Int>): List<Category> {
        var cats = if (AppSettings.parentalEnabled) {
            AppRepository.seriesCategories.filter { !AppSettings.esCategoriaDeAdultos(it.categoryName) }
        } else AppRepository.seriesCategories
        // Empty categories are hidden only when seriesList has items, so categories still show
        // when no series are loaded.
        if (AppRepository.seriesList.isNotEmpty()) {
            cats = cats.filter { conContenido.containsKey(it.categoryId) }   // oculta categorías vacías
        }
        // The all-series category is always first, so recargar selects it.
        return listOf(ALL_SERIES_CATEGORY) + cats
    }

    /** Recalcula categorías (con conteos), selecciona la primera y recarga sus series (p. ej. al activar/desactivar la parte adulta). */
    private fun recargar() {
        val counts = buildCategoryCounts()
        val cats = filteredCategories(counts)
        val first = cats.firstOrNull()
        // Without this cancel, a pending search for "" would pass the query check in
        // onSearchChange and overwrite the new category's series with the old list.
        busquedaJob?.cancel()
        baseCategoria = seriesForCategory(first)
        _state.update { it.copy(categories = cats, series = baseCategoria, selectedCategory = first, searchQuery = "", selectedSeries = null, seriesInfo = null, playUrl = "", categoryCounts = counts) }
    }

    /** Series de la categoría, más recientes primero (por lastModified). */
    private fun seriesForCategory(category: Category?): List<SeriesItem> {
        if (category == null) return emptyList()
        val base = AppRepository.seriesVisibles()
        val filtered = if (category.categoryId != ALL_SERIES_CATEGORY.categoryId) {
            base.filter { it.categoryId == category.categoryId }
        } else {
            base
        }
        // Añadidas recientemente arriba.
        return filtered.map { it to (it.lastModified?.toLongOrNull() ?: 0L) }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    fun clearSelection() { _state.update { it.copy(selectedSeries = null, seriesInfo = null, playUrl = "") } }

    /** Búsqueda de series DENTRO de la categoría activa; fuera del hilo principal. */
    fun onSearchChange(query: String) {
        _state.update { it.copy(searchQuery = query) }
        // Captured before launching, so the coroutine filters the list that was active when the
        // query was typed.
        val base = baseCategoria
        busquedaJob?.cancel()
        busquedaJob = viewModelScope.launch {
            val filtradas = withContext(Dispatchers.Default) { applySearch(base, query) }
            // Applied only if the query is still current. For example, typing "ab" then "abc"
            // drops a late "ab" result even if it finished before being cancelled.
            _state.update { if (it.searchQuery == query) it.copy(series = filtradas) else it }
        }
    }

    private fun applySearch(list: List<SeriesItem>, q: String): List<SeriesItem> {
        // A blank query restores the whole category list.
        if (q.isBlank()) return list
        return list.filter { it.name.contains(q, ignoreCase = true) }
    }

    /** Reproduce un episodio concreto: guarda su URL en el estado. */
    fun playEpisode(episode: EpisodeInfo) {
        // Stores the URL built from the episode id and container extension. stopPlaying,
        // clearSelection and selection changes reset it to empty.
        _state.update { it.copy(playUrl = AppRepository.buildSeriesEpisodeUrl(episode.id, episode.containerExtension)) }
    }

    fun selectCategory(category: Category) {
        busquedaJob?.cancel()
        baseCategoria = seriesForCategory(category)
        _state.update { it.copy(series = baseCategoria, selectedCategory = category, searchQuery = "", selectedSeries = null, seriesInfo = null, playUrl = "") }
    }

    fun selectSeason(season: Int) {
        _state.update { it.copy(selectedSeason = season) }
    }

    fun selectSeries(item: SeriesItem) {
        // Reselecting the same series does nothing, so there is no refetch and the chosen season
        // is kept.
        if (_state.value.selectedSeries?.seriesId == item.seriesId) return
        _state.update { it.copy(selectedSeries = item, isLoading = true, seriesInfo = null, selectedSeason = 1, playUrl = "") }

        viewModelScope.launch {
            // Any other failure yields an empty SeriesInfoResponse. Cancellation is rethrown so
            // the coroutine ends when viewModelScope is cancelled.
            val info = try { AppRepository.getSeriesInfo(item.seriesId) } catch (e: CancellationException) { throw e } catch (e: Exception) { SeriesInfoResponse() }
            // Starts on the first listed season, or 1 if there are none.
            val season = try { info.seasonNumbers.firstOrNull() ?: 1 } catch (e: CancellationException) { throw e } catch (e: Exception) { 1 }
            // Dropped if another series was selected meanwhile; that selection has already set its
            // own isLoading.
            _state.update { s ->
                if (s.selectedSeries?.seriesId == item.seriesId) s.copy(isLoading = false, seriesInfo = info, selectedSeason = season)
                else s
            }
        }
    }

    fun stopPlaying() { _state.update { it.copy(playUrl = "") } }

    /**
     * State is not updated here; favoriteIds change through the seriesFavoritesFlow collector.
     */
    fun toggleFavorite(series: SeriesItem) {
        viewModelScope.launch {
            prefs.toggleSeriesFavorite(series.seriesId)
        }
    }
}
