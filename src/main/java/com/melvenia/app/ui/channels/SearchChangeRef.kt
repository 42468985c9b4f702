/*
 * Forwards each query string unchanged to the view model's onSearchChange.
 */
package com.melvenia.app.ui.channels

internal class SearchChangeRef(
    private val viewModel: ChannelsViewModel
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.onSearchChange(query)
    }
}
