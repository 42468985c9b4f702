/*
 * Calls refreshP2PChannels on the view model when invoked.
 */
package com.melvenia.app.ui.channels

internal class RefreshChannelsRef(
    private val viewModel: ChannelsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshP2PChannels()
    }
}
