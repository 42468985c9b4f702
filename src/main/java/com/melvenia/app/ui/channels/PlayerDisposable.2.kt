package com.melvenia.app.ui.channels

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: ExoPlayer
) : DisposableEffectResult {
    /**
     * The observer is removed before release, so no lifecycle callback can reach a player that has
     * already been released.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        player.release()
    }
}
