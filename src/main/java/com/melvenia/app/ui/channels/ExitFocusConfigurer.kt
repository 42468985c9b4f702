/*
 * A shared focus-properties callback that, when applied, sends focus exit through
 * PanelFocusCancelExit.
 */
package com.melvenia.app.ui.channels

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusProperties

/** Configures focus exit behavior. */
@OptIn(ExperimentalComposeUiApi::class)
internal object ExitFocusConfigurer : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        // Replaces whatever exit handler these properties held before.
        properties.exit = PanelFocusCancelExit
    }
}
