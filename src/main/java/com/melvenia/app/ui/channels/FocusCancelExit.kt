package com.melvenia.app.ui.channels

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/**
 * It ignores the direction and always cancels, so focus cannot leave the group.
 */
private object FocusCancelExit : (FocusDirection) -> FocusRequester {
    override fun invoke(direction: FocusDirection): FocusRequester {
        return FocusRequester.Cancel
    }
}
