/*
 * Binds one stream to a click handler, so invoking it calls onClick with that stream.
 */
package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.LiveStream

internal class FavoriteClickAction(
    private val onClick: (LiveStream) -> Unit,
    private val stream: LiveStream
) : () -> Unit {
    override fun invoke() {
        onClick(stream)
    }
}
