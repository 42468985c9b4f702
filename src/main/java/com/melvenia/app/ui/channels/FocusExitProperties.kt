/*
 * Installs FocusCancelExit as the exit rule, so any attempt to move focus out is cancelled.
 */
package com.melvenia.app.ui.channels

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties

@OptIn(ExperimentalComposeUiApi::class)
internal object FocusExitProperties : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        focusProperties.exit = FocusCancelExit
    }
}
