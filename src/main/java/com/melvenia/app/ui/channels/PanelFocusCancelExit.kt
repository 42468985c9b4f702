/*
 * Behaves the same as FocusCancelExit but is a separate object. Every direction yields
 * FocusRequester.Cancel, so focus stays in the group.
 */
package com.melvenia.app.ui.channels

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

@OptIn(ExperimentalComposeUiApi::class)
internal object PanelFocusCancelExit : (FocusDirection) -> FocusRequester {
    override fun invoke(direction: FocusDirection): FocusRequester = FocusRequester.Cancel
}
