package com.melvenia.app.ui.channels

import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerDisposable(
    private val view: View,
    private val player: ExoPlayer,
    private val listener: PlayerListener
) : DisposableEffectResult {
    /**
     * Undoes what PlayerListener set up, so the screen may sleep and the listener stops getting
     * events.
     */
    override fun dispose() {
        view.keepScreenOn = false
        player.removeListener(listener)
    }
}
