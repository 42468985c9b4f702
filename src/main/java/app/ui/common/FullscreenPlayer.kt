/*
 * Plays a stream URL full screen with ExoPlayer, hiding the system bars while it is shown. A
 * reload effect keyed on url, retryCount and the player prepares the stream. A player error or a
 * 20 s watchdog sets streamFailed, which starts a growing delay and then bumps retryCount to
 * reload, and READY resets the attempt count. STATE_ENDED closes the player. The player is rebuilt
 * when the decoder changes and is released by the lifecycle effect. An aspect ratio bar hides
 * after 3 s without key or pointer activity, checked every 500 ms.
 */
package app.ui.common

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.ui.theme.AppColors
import app.ui.common.AspectRatioControls.AspectRatioBar
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings

// Capa semitransparente que se muestra mientras se intenta reconectar el stream.
@Composable
private fun FsReconnectOverlay(visible: Boolean, attempt: Int, onClose: () -> Unit) {
    // The 300 ms fades soften the panel's changes, because each reload clears streamFailed and a
    // new failure sets it again.
    AnimatedVisibility(visible = visible, enter = fadeIn(tween(300)), exit = fadeOut(tween(300))) {
        // Black at 75 % alpha dims the video behind the panel while keeping it faintly visible.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.75f)), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(color = AppColors.Accent, strokeWidth = 3.dp, modifier = Modifier.size(30.dp))
                // attempt is reconAttempt, so it reads 1 on the first failure and grows with each
                // retry until READY or the close button resets it.
                Text("Reconectando... (intento $attempt)", color = AppColors.TextPrimary, fontSize = 13.sp)
                Text("Señal interrumpida — reintentando en 5 s", color = AppColors.TextSecondary, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                // At the call site this button dismisses the overlay and forces an immediate
                // reload; it does not close the player.
                OutlinedButton(
                    onClick = onClose,
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, AppColors.Accent.copy(alpha = 0.6f)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.Accent),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                ) { Text("Cerrar", fontSize = 12.sp) }
            }
        }
    }
}

// Reproductor a pantalla completa: oculta las barras del sistema mientras se
// muestra este composable y las restaura al salir.
@Composable
fun FullscreenPlayer(url: String, decoder: String? = AppSettings.RENDERER_DEFAULT, onClose: () -> Unit) {
    // The context is cast to Activity below to reach the window, and it also builds the renderers
    // factory and the player.
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The hosting View is where keepScreenOn is toggled to follow playback.
    val view = LocalView.current

    // Deshabilitado: la navegación la controla el botón FULL del reproductor.
    BackHandler(enabled = false) { onClose() }

    // Modo inmersivo en cuanto se muestra el player.
    // Si el contexto no es un Activity (preview Compose, test) no se hace nada.
    LaunchedEffect(Unit) {
        // A window is needed to build the insets controller. Without one, the effect returns and
        // the bars stay as they are.
        val window = (context as? Activity)?.window ?: return@LaunchedEffect
        // The controller wraps the window's decor view; systemBars covers both the status bar and
        // the navigation bar.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // With this behaviour, a swipe from a screen edge shows the bars briefly, and they hide
        // again on their own.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // Al desmontarse, restaurar las barras del sistema.
    DisposableEffect(Unit) {
        // Restoring on dispose covers every exit from composition, whichever path removed the
        // player.
        onDispose {
            val window = (context as? Activity)?.window
            if (window != null) {
                WindowInsetsControllerCompat(window, window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // rememberUpdatedState para que el efecto de fin de stream llame siempre
    // al onClose más reciente sin reiniciarse cuando cambia la referencia.
    val currentOnClose by rememberUpdatedState(onClose)

    // ── Decoder mode ──────────────────────────────────────────────────────────
    // "native" → activa el fallback de decodificador; cualquier otro valor usa
    //            la configuración por defecto.
    val renderersFactory = remember(decoder) {
        // Only the exact string "native" enables decoder fallback. Null and any other value use
        // the default factory.
        if (decoder == AppSettings.RENDERER_NATIVE) {
            // Decoder fallback lets ExoPlayer try another available decoder when the first one
            // fails to initialise.
            DefaultRenderersFactory(context).setEnableDecoderFallback(true)
        } else {
            DefaultRenderersFactory(context)
        }
    }

    // ── ExoPlayer ─────────────────────────────────────────────────────────────
    // Se libera al salir (ver el efecto de ciclo de vida).
    val exoPlayer = remember(decoder) {
        // Si AppRepository tiene credenciales Basic Auth, se envían en cada petición HTTP.
        val httpFactory = DefaultHttpDataSource.Factory()
        // The header is added only when basicAuthHeader is non-null. It is read once, when the
        // player is created.
        AppRepository.basicAuthHeader?.let { auth ->
            httpFactory.setDefaultRequestProperties(mapOf("Authorization" to auth))
        }
        // The renderers factory is remembered under the same decoder key, so the player and its
        // factory are always rebuilt together.
        ExoPlayer.Builder(context, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build()
            .apply {
                // playWhenReady is set here so that playback starts as soon as prepare() finishes,
                // without waiting for a separate play() call.
                playWhenReady = true
            }
    }

    // Preparar cada vez que cambia la URL, el player (otro decoder) O cuando el contador de reintentos se incrementa.
    // Cada reintento incrementa retryCount → el efecto se vuelve a lanzar aquí y recarga el stream.
    var retryCount   by remember { mutableIntStateOf(0) }
    // Se activa cuando el stream termina (STATE_ENDED) y cierra el reproductor.
    var playbackEnded by remember { mutableStateOf(false) }
    // Set by a player error and by the watchdog; cleared by a reload, by READY and by the
    // overlay's close button.
    var streamFailed  by remember { mutableStateOf(false) }   // activa el panel de reconexión
    // Raised only in the backoff effect; it sets both the retry delay and the number shown in the
    // overlay.
    var reconAttempt by remember { mutableIntStateOf(0) }    // contador de intentos de reconexión

    // exoPlayer is part of the key, so a decoder change that builds a new player reloads the
    // current url into it.
    LaunchedEffect(url, retryCount, exoPlayer) {
        // With an empty url nothing is loaded, and the player stays idle.
        if (url.isNotEmpty()) {
            // Both flags are cleared before reloading. This hides the overlay, and it lets the
            // effects keyed on streamFailed and playbackEnded fire again when the next error or
            // STATE_ENDED sets them back to true.
            streamFailed = false
            playbackEnded = false
            // The previous item is stopped and cleared so that only the new MediaItem is queued
            // before prepare().
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.setMediaItem(MediaItem.fromUri(url))
            exoPlayer.prepare()
            // pause() from ON_PAUSE sets playWhenReady to false, so it is set again here and a
            // reload always resumes playing.
            exoPlayer.playWhenReady = true
        }
        // Resetear contador solo cuando no es un reintento automático
        if (retryCount == 0) reconAttempt = 0
    }

    // ── Player callbacks ──────────────────────────────────────────────────────
    DisposableEffect(exoPlayer) {
        // The listener writes into this composable's state holders, so player callbacks drive the
        // overlay, the end-of-stream close and the screen-on flag.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // BUFFERING and IDLE change nothing here; a stream that never reaches READY is
                    // caught only by the watchdog.
                    Player.STATE_READY -> {
                        // Reaching READY clears the error and zeroes the count, so the next
                        // failure starts again from the 5 s delay.
                        streamFailed = false   // reproducción correcta → limpiar error
                        reconAttempt = 0      // resetear contador de intentos
                    }
                    // STATE_ENDED does not retry. It sets playbackEnded, and the effect keyed on
                    // playbackEnded closes the player.
                    Player.STATE_ENDED -> playbackEnded = true
                }
            }
            override fun onIsPlayingChanged(playing: Boolean) {
                // La pantalla se mantiene encendida mientras se reproduce.
                view.keepScreenOn = playing
            }
            override fun onPlayerError(error: PlaybackException) {
                // Cualquier error durante reproducción muestra el panel de reconexión.
                streamFailed = true
            }
        }
        // The listener is added once per player, and a new player from a decoder change gets its
        // own listener when this effect restarts.
        exoPlayer.addListener(listener)
        onDispose {
            // keepScreenOn is turned off on dispose so the screen can sleep again after leaving
            // the player.
            view.keepScreenOn = false
            // Removing the listener stops callbacks from the old player from writing into this
            // composable's state.
            exoPlayer.removeListener(listener)
        }
    }

    // ── Fin del stream: cerrar el reproductor ─────────────────────────────────
    LaunchedEffect(playbackEnded) {
        if (playbackEnded) currentOnClose()
    }

    // ── Watchdog: si tras 20s sin estado READY el stream no conecta, forzar reconexión ──
    LaunchedEffect(url, retryCount, exoPlayer) {
        // The watchdog restarts with every reload because it shares the reload keys, so the 20 s
        // is measured from the latest prepare.
        if (url.isEmpty()) return@LaunchedEffect
        kotlinx.coroutines.delay(20_000)
        // The watchdog forces the error path only if, after 20 s, the player is not READY, has
        // nothing buffered, and is not already showing the reconnect panel.
        if (exoPlayer.playbackState != Player.STATE_READY &&
            exoPlayer.totalBufferedDuration == 0L &&
            !streamFailed) {
            // Setting the flag hands control to the backoff effect, exactly as a player error
            // does.
            streamFailed = true
        }
    }

    // ── Backoff ascendente al entrar en error ────────────────────────────────
    // Cada vez que streamFailed cambia a true, incrementa el contador y espera
    // min(attempt × 5s, 30s) antes de incrementar retryCount.
    // Efecto: 5s, 10s, 15s… hasta un máximo de 30s.
    LaunchedEffect(streamFailed) {
        // With an empty url the backoff never starts, so no retry loop runs.
        if (!streamFailed || url.isEmpty()) return@LaunchedEffect
        // The attempt count is capped at 99, and the delay is capped at 30 s. For example, attempt
        // 1 waits 5 s, attempt 2 waits 10 s, and attempt 6 or later waits 30 s.
        reconAttempt = minOf(reconAttempt + 1, 99)
        val delayMs  = minOf(reconAttempt * 5_000L, 30_000L)
        // If streamFailed turns false during this wait, for example on READY, the effect restarts
        // and cancels the delay, so no extra reload happens.
        kotlinx.coroutines.delay(delayMs)
        // Bumping retryCount relaunches both the reload effect and the watchdog, because both are
        // keyed on (url, retryCount, exoPlayer).
        retryCount++
    }

    // ── Lifecycle (home / resume) ─────────────────────────────────────────────
    DisposableEffect(lifecycle, exoPlayer) {
        // The observer uses the url captured when this effect started, because its keys are only
        // lifecycle and exoPlayer.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // pause() keeps the loaded media and its position, so ON_RESUME continues from the
                // same point.
                Lifecycle.Event.ON_PAUSE  -> exoPlayer.pause()
                // On resume, playback restarts only if there is a url to play.
                Lifecycle.Event.ON_RESUME -> if (url.isNotEmpty()) exoPlayer.play()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // The player is released here, when this effect is disposed. That happens when the
            // composable leaves the composition, when the lifecycle instance changes or when a new
            // decoder replaces the player.
            exoPlayer.release()
        }
    }

    // ── Aspect ratio + natural auto-hide ─────────────────────────────────────
    // aspectRatio: "fill" = RESIZE_MODE_FILL (estirar), "4:3" = frame 4:3 centrado,
    //   "16:9" (por defecto) = frame a pantalla completa con el ratio nativo.
    var aspectRatio     by remember { mutableStateOf("16:9") }

    // Cualquier toque/mouse/tecla → registra la hora de la última actividad.
    // 3s sin actividad ⇒ se ocultan los controles.
    var lastActivityAt  by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The controls start visible, and lastActivityAt starts at composition time. This gives a full
    // 3 s before the first hide.
    var chromeVisible   by remember { mutableStateOf(true) }

    // Cualquier pulsación reinicia el reloj de los 3s; el evento no se consume.
    val keyModifier = Modifier
        .onPreviewKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Only KeyDown counts, so auto-repeat while a key is held keeps resetting the
                // timer, and a KeyUp does not.
                lastActivityAt = System.currentTimeMillis()
            }
            false
        }
        .pointerInput(Unit) {
            // The loop never exits on its own; it ends when the pointerInput block is cancelled as
            // the modifier leaves composition.
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent(PointerEventPass.Initial)
                    // Se registra en el pase Initial sin consumir el evento,
                    // así el toque sigue llegando al PlayerView.
                    lastActivityAt = System.currentTimeMillis()
                }
            }
        }

    // The activity modifier sits on the root Box, so key and pointer events anywhere on the screen
    // reset the hide timer.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black).then(keyModifier), contentAlignment = Alignment.Center) {
        // ── Frame: "4:3" encuadra a 4:3 a toda la altura; el resto llena la pantalla ──
        val frameModifier = if (aspectRatio == "4:3") {
            // With matchHeightConstraintsFirst, the width is derived from the full height. For
            // example, 1080 px tall gives a frame 1440 px wide.
            Modifier.fillMaxHeight().aspectRatio(4f / 3f, matchHeightConstraintsFirst = true)
        } else {
            // Every other value, including "fill" and "16:9", fills the screen, and the update
            // block then picks FILL or FIT.
            Modifier.fillMaxSize()
        }
        // The factory runs once per view, and update re-applies the player and resize mode, so the
        // view follows a new player or ratio without being rebuilt.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = exoPlayer
                    // This is only the initial value. The update block below overrides it from
                    // aspectRatio on every recomposition.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // The PlayerView's own controller shows and hides independently; chromeVisible
                    // drives only the aspect ratio bar.
                    useController = true
                    controllerAutoShow = true
                    controllerHideOnTouch = true
                    setShowShuffleButton(false)
                    setShowSubtitleButton(false)
                    // The fullscreen button closes the player, because the back gesture handler is
                    // disabled.
                    setFullscreenButtonClickListener { onClose() }
                    // Ocultar el botón de ajustes del controlador.
                    post {
                        // The safe call leaves the layout untouched if no view with this id is
                        // found.
                        findViewById<android.view.View>(androidx.media3.ui.R.id.exo_settings)
                            ?.visibility = android.view.View.GONE
                    }
                }
            },
            // resizeMode es View state mutable — `update` lo aplica en cada recompose
            // cuando cambia aspectRatio: "fill" estira (FILL), el resto encuadra (FIT).
            // También engancha el player vigente, que cambia con el decoder.
            modifier = frameModifier,
            update   = { pv ->
                pv.player = exoPlayer
                pv.resizeMode = when (aspectRatio) {
                    "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                    else   -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
        )

        // ── Reconnect overlay ─────────────────────────────────────────────────
        FsReconnectOverlay(
            visible = streamFailed,
            attempt = reconAttempt,
            onClose = { reconAttempt = 0; streamFailed = false; retryCount++ }
        )

        // Barra de relación de aspecto abajo-derecha; se muestra con cualquier
        // actividad y se oculta tras 3s sin ella.
        AnimatedVisibility(
            visible  = chromeVisible,
            modifier = Modifier.align(Alignment.BottomEnd),
            enter    = fadeIn(tween(180)),
            exit     = fadeOut(tween(250))
        ) {
            // onChange stores the choice, which both frameModifier and the AndroidView update
            // block read on the next recomposition.
            AspectRatioBar(
                current   = aspectRatio,
                onChange  = { aspectRatio = it },
                modifier  = Modifier.padding(end = 14.dp, bottom = 14.dp)
            )
        }
        // Reloj de auto-hide: cada 500ms comprueba si han pasado 3 segundos sin
        // actividad del usuario (toque, mouse o tecla) y oculta los controles.
        LaunchedEffect(Unit) {
            // This loop runs as long as the Box stays in composition and is cancelled with it.
            while (true) {
                kotlinx.coroutines.delay(500L)
                // Polling every 500 ms means the controls hide between 3.0 s and 3.5 s after the
                // last activity.
                chromeVisible = System.currentTimeMillis() - lastActivityAt < 3_000L
            }
        }
    }
}
