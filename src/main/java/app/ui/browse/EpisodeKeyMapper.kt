package app.ui.browse

import com.melvenia.app.data.model.EpisodeInfo

/** Tipo de contenido del episodio en el índice dado: siempre null. */
class EpisodeKeyMapper(val episodes: List<EpisodeInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the result is always null.
        episodes[index]
        return null
    }
}
