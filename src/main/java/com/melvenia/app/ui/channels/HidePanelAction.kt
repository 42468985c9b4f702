/*
 * Packages a boolean state as a no-argument callback, so it can be handed on as an ordinary
 * function value.
 */
package com.melvenia.app.ui.channels

import androidx.compose.runtime.MutableState

internal class HidePanelAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    /**
     * Passes false to setHeldPressed for the wrapped state.
     */
    override fun invoke() {
        setHeldPressed(state, false)
    }
}
