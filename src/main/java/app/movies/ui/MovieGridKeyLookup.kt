package app.movies.ui

import com.melvenia.app.data.model.VodStream

// Grid items have no content type; the item is only looked up.
class MovieGridKeyLookup(private val movies: List<VodStream>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        movies[index]
        return null
    }
}
