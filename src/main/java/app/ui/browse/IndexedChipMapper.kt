package app.ui.browse

/** Tipo de contenido del chip en el índice dado. */
class IndexedChipMapper(
    private val callback: (Int) -> Any?,
    private val seasons: List<Int>
) : (Int) -> Any? {
    /**
     * Passes the value at that index to callback, not the index itself.
     */
    override fun invoke(index: Int): Any? {
        return callback(seasons[index])
    }
}
