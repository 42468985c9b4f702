/*
 * Renders the movie at an index as a MovieCard, marked as a favorite when its streamId is in
 * favoriteIds, and a click forwards that movie.
 */
package app.movies.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.melvenia.app.data.model.VodStream

class MovieGridItemContent(
    private val movies: List<VodStream>,
    private val favoriteIds: Set<Int>,
    private val onMovieClick: (VodStream) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val movie = movies[index]
        val isFav = movie.streamId in favoriteIds
        // The last argument is true only for index 0, the first grid item.
        MovieCard(
            movie,
            isFav,
            { onMovieClick(movie) },
            index == 0,
        )
    }
}
