package com.melvenia.app.ui.channels

import android.util.Log
import android.view.View
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * Eventos del reproductor: marca la reproducción como parada al terminar o ante un error,
 * mantiene la pantalla encendida mientras se reproduce y, si ExoPlayer lanza
 * ERROR_CODE_BEHIND_LIVE_WINDOW, vuelve al borde del directo.
 */
internal class PlayerListener(
    private val player: ExoPlayer,
    private val stalled: MutableState<Boolean>,
    private val view: View,
    private val retryCount: MutableIntState
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            // Reaching the end counts as a stall, the same as a non-recoverable error.
            Player.STATE_ENDED -> stalled.value = true
            Player.STATE_READY -> {
                stalled.value = false
                // A successful READY clears the retry counter, so later failures start again from
                // 0.
                retryCount.intValue = 0
                if (player.isCurrentMediaItemLive) {
                    // Retraso respecto al directo; si no se conoce, se estima con duración y posición.
                    val offset = player.currentLiveOffset
                        .takeIf { it != C.TIME_UNSET } ?: (player.duration - player.currentPosition)
                    // Example: duration 60000 ms, position 54500 ms gives 5500 ms, which integer
                    // division logs as 5s.
                    if (offset > 0) {
                        Log.i("Player", "Listo, retraso sobre el directo: ${offset / 1000}s")
                    }
                }
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Keeps the screen on only while playing, so a pause or buffering lets it sleep.
        view.keepScreenOn = isPlaying
    }

    override fun onPlayerError(error: PlaybackException) {
        // Si quedó por detrás de la ventana del directo, vuelve al borde y sigue; cualquier otro
        // error deja la reproducción como parada.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            Log.i("Player", "Fuera de la ventana del directo: volviendo al borde")
            // For a live item the default position is the live edge. After the error the player is
            // idle, so prepare() is needed to resume. stalled is left unchanged here.
            player.seekToDefaultPosition()
            player.prepare()
        } else {
            Log.w("Player", "Error de reproducción: ${error.errorCodeName}", error)
            stalled.value = true
        }
    }
}
