package com.melvenia.app.ui.channels

/** Aplica `mapper` al elemento de `items` en la posición indicada. */
class IndexedMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when idx is outside the bounds of items.
     */
    override fun invoke(idx: Int): Any? = mapper(items[idx])
}
