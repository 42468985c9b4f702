package com.melvenia.app.ui.channels

import androidx.compose.runtime.MutableState

private class HideStateAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    /**
     * Passes false to setHeldPressed for the wrapped state.
     */
    override fun invoke() {
        setHeldPressed(state, false)
    }
}
