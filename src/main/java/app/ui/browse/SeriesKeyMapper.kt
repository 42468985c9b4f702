package app.ui.browse

import com.melvenia.app.data.model.SeriesItem

/** Tipo de contenido de la serie en el índice dado: siempre null. */
class SeriesKeyMapper(val items: List<SeriesItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, even though the result is always null.
        items[index]
        return null
    }
}
