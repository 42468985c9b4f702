/*
 * Watches pointer presses and sorts each one by its horizontal position. A press inside a left
 * strip stamps both timestamps and marks the controls shown. A press to the right clears the strip
 * timestamp, passes false for held-pressed and marks the controls hidden. Both cases set the
 * controls visible.
 */
package com.melvenia.app.ui.channels

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDown

internal class PointerTapHandler(
    private val stripTapTimeState: MutableLongState,
    private val lastTapState: MutableLongState,
    private val controlsShownState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val heldPressedState: MutableState<Boolean>
) {
    /**
     * Loops until the pointer-input coroutine is cancelled.
     */
    suspend fun AwaitPointerEventScope.handleTaps() {
        while (true) {
            // The Initial pass sees events before children do, and nothing here consumes them.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // Only a pointer that just went down counts. Moves and releases leave this null and
            // are ignored.
            val down = event.changes.firstOrNull { it.changedToDown() }
            if (down != null) {
                val currentTime = System.currentTimeMillis()
                val shown = isControlsShownValue(controlsShownState)
                val widthPx = size.width.toFloat()
                // The strip is 32% of the width, widened to the panel width while the controls are
                // shown. For example, with a width of 1920 px the strip is 614.4 px, and with the
                // controls shown and a 700 px panel it becomes 700 px.
                val sidebarPx = if (shown) maxOf(widthPx * 0.32f, getPanelWidth().toPx()) else widthPx * 0.32f

                // Because of <=, a press exactly on the boundary counts as inside the strip.
                if (down.position.x <= sidebarPx) {
                    // Toque dentro de la franja izquierda
                    stripTapTimeState.longValue = currentTime
                    lastTapState.longValue = currentTime
                    setControlsShownValue(controlsShownState, true)
                } else {
                    // Toque fuera de la franja izquierda
                    setHeldPressed(heldPressedState, false)
                    stripTapTimeState.longValue = 0L
                    setControlsShownValue(controlsShownState, false)
                    lastTapState.longValue = currentTime
                }
                // This runs for both branches.
                setControlsVisible(controlsVisibleState, true)
            }
        }
    }
}
