/*
 * Serves as a focus exit rule that returns FocusRequester.Cancel for every direction, so focus
 * cannot leave the group.
 */
package com.melvenia.app.ui.channels

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

@OptIn(ExperimentalComposeUiApi::class)
internal object FocusCancelExit : (FocusDirection) -> FocusRequester {
    override fun invoke(direction: FocusDirection): FocusRequester {
        return FocusRequester.Cancel
    }
}
