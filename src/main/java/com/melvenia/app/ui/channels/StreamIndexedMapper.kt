package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.LiveStream

/** Aplica `mapper` al stream de `items` en la posición indicada. */
class StreamIndexedMapper(
    private val mapper: (LiveStream) -> LiveStream?,
    private val items: List<LiveStream>
) : (Int) -> LiveStream? {
    /**
     * Throws IndexOutOfBoundsException when idx is outside the bounds of items.
     */
    override fun invoke(idx: Int): LiveStream? = mapper(items[idx])
}
