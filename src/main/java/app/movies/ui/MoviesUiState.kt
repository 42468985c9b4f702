/*
 * Holds the movies screen state as one immutable value, and every field defaults to empty or null,
 * so MoviesUiState() has no data, selection or query.
 */
package app.movies.ui

import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.VodStream

data class MoviesUiState(
    val categories: List<Category> = emptyList(),
    val movies: List<VodStream> = emptyList(),
    val selectedCategory: Category? = null,
    val selectedMovie: VodStream? = null,
    val playingUrl: String = "",
    val searchQuery: String = "",
    val favoriteIds: Set<Int> = emptySet(),
    val categoryCounts: Map<String, Int> = emptyMap(),
)
