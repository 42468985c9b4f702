/*
 * Acts as a channel-selection callback. It asks the view model to select the channel, then passes
 * false for the shared held-pressed state.
 */
package com.melvenia.app.ui.channels

import androidx.compose.runtime.MutableState
import com.melvenia.app.data.model.LiveStream

internal class ChannelSelectHandler(
    private val viewModel: ChannelsViewModel,
    private val heldPressedState: MutableState<Boolean>
) : (LiveStream) -> Unit {
    override fun invoke(channel: LiveStream) {
        viewModel.selectChannel(channel)
        setHeldPressed(heldPressedState, false)
    }
}
