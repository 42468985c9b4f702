package app.ui.browse

/** Tipo de contenido del chip en el índice dado. */
class IndexedChipMapper(
    private val callback: Function1<Int, Any?>,
    private val values: List<Int>
) : Function1<Int, Any?> {
    /**
     * Passes the value at that index to callback, not the index itself.
     */
    override fun invoke(index: Int): Any? {
        return callback(values[index])
    }
}
