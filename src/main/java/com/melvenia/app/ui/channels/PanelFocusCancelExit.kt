package com.melvenia.app.ui.channels

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/**
 * Same rule as FocusCancelExit: every direction cancels, so focus stays inside the panel.
 */
private object PanelFocusCancelExit : (FocusDirection) -> FocusRequester {
    override fun invoke(direction: FocusDirection): FocusRequester = FocusRequester.Cancel
}
