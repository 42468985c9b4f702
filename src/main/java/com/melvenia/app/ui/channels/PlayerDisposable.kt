package com.melvenia.app.ui.channels

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val view: View,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Undoes what PlayerListener set up, so the screen may sleep and the listener stops getting
     * events. The observer is removed before release, so no lifecycle callback can reach a player
     * that has already been released.
     */
    override fun dispose() {
        view.keepScreenOn = false
        player.removeListener(listener)
        lifecycle.removeObserver(observer)
        player.release()
    }
}
