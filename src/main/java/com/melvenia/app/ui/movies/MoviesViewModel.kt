/*
 * Drives the movie-browsing screen state. It builds the category list and per-category counts from
 * the repository's visible movies, and keeps the selected category's movies, newest first, as the
 * base list for text search. Search filters that base off the main thread and publishes only if
 * the query is still current. Favorites are mirrored from preferences, and a parental-control
 * change triggers a full reload that resets selection, playback and search.
 */
package com.melvenia.app.ui.movies

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.movies.ui.MoviesUiState
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.ALL_VOD_CATEGORY
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.VodStream
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MoviesViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Pending search coroutine; cancelled before each new search and whenever the base list is
     * replaced, so a stale filter cannot overwrite newer results.
     */
    private var busquedaJob: Job? = null

    private val prefs = PreferencesManager(application)

    private val _state = MutableStateFlow(MoviesUiState())
    val state = _state.asStateFlow()

    /**
     * Parental setting the current lists were built with; emissions equal to it (such as the
     * flow's first value) do not reload.
     */
    private var filtroAplicado = AppSettings.parentalEnabled

    // Lista base de películas de la categoría seleccionada — fuente de verdad para search
    private var baseCategoria: List<VodStream> = emptyList()

    init {
        // Observar favoritos desde PreferencesManager
        viewModelScope.launch {
            // Toggling a favorite only writes preferences; the UI's favoriteIds change through
            // this collector.
            prefs.vodFavoritesFlow.collect { favKeys ->
                _state.update { it.copy(favoriteIds = favKeys.toSet()) }
            }
        }
        // Recargar películas cuando cambia parental control
        viewModelScope.launch {
            AppSettings.parentalActivo.collect { activo ->
                if (activo != filtroAplicado) {
                    filtroAplicado = activo
                    recargar()
                }
            }
        }
        // The first load runs synchronously during construction.
        recargar()
    }

    // Filtra la lista por query en memoria.
    internal fun applySearch(base: List<VodStream>, query: String): List<VodStream> =
        if (query.isBlank()) base
        else base.filter { it.name.contains(query, ignoreCase = true) }

    /**
     * Movies with a null categoryId are grouped under "" and skipped, so they count only toward
     * the total. Example: three movies, two in "5" and one uncategorized, give {ALL: 3, "5": 2}.
     */
    private fun buildCategoryCounts(): Map<String, Int> {
        val todas = AppRepository.peliculasVisibles()
        val counts = mutableMapOf<String, Int>()
        counts[ALL_VOD_CATEGORY.categoryId] = todas.size
        todas.groupBy { it.categoryId ?: "" }.forEach { (catId, list) ->
            if (catId.isNotEmpty()) counts[catId] = list.size
        }
        return counts
    }

    private fun filteredCategories(counts: Map<String, Int>): List<Category> {
        val cats = AppRepository.vodCategories
        // With parental control on, categories are hidden by name only.
        val filtered = if (AppSettings.parentalEnabled) {
            // Ocultar solo categorías de adultos
            cats.filter { !AppSettings.esCategoriaDeAdultos(it.categoryName) }
        } else cats
        // Categories without movies are dropped, except when vodStreams is empty, where every
        // allowed category is kept; ALL_VOD_CATEGORY always comes first.
        val sinVacias = if (AppRepository.vodStreams.isEmpty()) filtered
        else filtered.filter { counts.containsKey(it.categoryId) }
        return listOf(ALL_VOD_CATEGORY) + sinVacias
    }

    // Devuelve películas de una categoría ordenadas por fecha de alta DESC (más recientes primero).
    private fun moviesForCategory(category: Category?): List<VodStream> {
        category ?: return emptyList()
        val peliculas = AppRepository.peliculasVisibles()
            .let { if (category.categoryId == ALL_VOD_CATEGORY.categoryId) it
                   else it.filter { m -> m.categoryId == category.categoryId } }
        // A null or non-numeric added value sorts as 0, so those movies go last; the sort is
        // stable, so ties keep repository order.
        return peliculas
            .map { it to (it.added?.toLongOrNull() ?: 0L) }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    internal fun recargar() {
        // Counts come first because filteredCategories uses them to drop empty categories.
        val counts = buildCategoryCounts()
        val cats = filteredCategories(counts)
        val primeraCategoria = cats.firstOrNull()
        val movies = moviesForCategory(primeraCategoria)
        // Cancel any search before swapping the base list it was filtering.
        busquedaJob?.cancel()
        baseCategoria = movies
        _state.update {
            it.copy(
                categories = cats,
                movies = movies,
                selectedCategory = primeraCategoria,
                selectedMovie = null,
                playingUrl = "",
                searchQuery = "",
                categoryCounts = counts
            )
        }
    }

    fun clearSelection() {
        _state.update { it.copy(selectedMovie = null, playingUrl = "") }
    }

    fun onSearchChange(query: String) {
        _state.update { it.copy(searchQuery = query) }
        // Snapshot of the base list so the search filters the category shown when typing began.
        val base = baseCategoria
        busquedaJob?.cancel()
        busquedaJob = viewModelScope.launch {
            val filtrados = withContext(Dispatchers.Default) { applySearch(base, query) }
            // Results are dropped if the query changed meanwhile, e.g. typing "a" then "ab"
            // quickly.
            _state.update { s -> if (s.searchQuery == query) s.copy(movies = filtrados) else s }
        }
    }

    fun playMovie(movie: VodStream) {
        val url = AppRepository.buildVodUrl(movie.streamId, movie.containerExtension)
        // An empty playingUrl means nothing is playing; every other action here resets it to that.
        _state.update { it.copy(playingUrl = url) }
    }

    fun selectCategory(category: Category) {
        busquedaJob?.cancel()
        val movies = moviesForCategory(category)
        // Search is reset with the new base, so the full category list is shown.
        baseCategoria = movies
        _state.update {
            it.copy(
                movies = movies,
                selectedCategory = category,
                selectedMovie = null,
                playingUrl = "",
                searchQuery = ""
            )
        }
    }

    fun selectMovie(movie: VodStream) {
        _state.update { it.copy(selectedMovie = movie, playingUrl = "") }
    }

    fun stopPlaying() {
        _state.update { it.copy(playingUrl = "") }
    }

    fun toggleFavorite(movie: VodStream) {
        viewModelScope.launch {
            prefs.toggleVodFavorite(movie.streamId)
        }
    }
}
