/*
 * Calls toggleFullscreen on the view model when invoked, taking no arguments.
 */
package com.melvenia.app.ui.channels

internal class ToggleFullscreenRef(
    private val viewModel: ChannelsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFullscreen()
    }
}
