/*
 * Passes a stream to the view model's toggleFavorite and keeps no favorite state itself.
 */
package com.melvenia.app.ui.channels

import com.melvenia.app.data.model.LiveStream

internal class ToggleFavoriteRef(
    private val viewModel: ChannelsViewModel
) : (LiveStream) -> Unit {
    override fun invoke(stream: LiveStream) {
        viewModel.toggleFavorite(stream)
    }
}
