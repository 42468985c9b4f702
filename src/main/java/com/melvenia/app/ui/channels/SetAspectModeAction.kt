/*
 * Binds one aspect-mode string to a mutable string state as a no-argument callback, so each mode
 * can be passed around as a prebuilt action that writes only that mode.
 */
package com.melvenia.app.ui.channels

import androidx.compose.runtime.MutableState

/** Sets the aspect mode value. */
internal class SetAspectModeAction(
        private val aspectMode : String,
        private val aspectModeState : MutableState<String>
) : () -> Unit {
    /**
     * The mode is fixed at construction, so each instance always writes the same value.
     */
    override fun invoke() {
        setAspectModeValue(aspectModeState, aspectMode)
    }
}
