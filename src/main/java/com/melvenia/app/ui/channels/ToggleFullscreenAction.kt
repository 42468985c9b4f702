/*
 * A no-argument callback that forwards each call to ChannelsViewModel.toggleFullscreen.
 */
package com.melvenia.app.ui.channels

/** Toggle fullscreen mode. */
internal class ToggleFullscreenAction(
        private val viewModel : ChannelsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFullscreen()
    }
}
