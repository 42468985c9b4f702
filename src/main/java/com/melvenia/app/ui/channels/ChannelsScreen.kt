/*
 * Live-channel screen: a side panel with header, search, categories and channels sits next to an
 * embedded ExoPlayer, and a fullscreen mode hides the panel and opens it on demand from the remote
 * or a tap. ChannelsViewModel holds the data, the selection and the URL to play. The composable
 * keeps only view-local state in remembered MutableStates: panel held open, strip taps, overlay
 * controls, aspect mode, stall and retry counts. The handler objects receive these states and
 * change them through the small setters at the top. The player reloads whenever playingUrl
 * changes, retries 5 s after a stall, and pauses and resumes with the lifecycle.
 */
package com.melvenia.app.ui.channels

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.ui.common.AspectRatioControls
import app.ui.theme.AppColors
import app.ui.tv.buscadorNavegable
import app.ui.tv.focoCuando
import app.ui.tv.focoInicial

// ── Accesos al estado de la pantalla que usan los handlers de este paquete ──

/** Ancho del panel lateral (categorías + canales). */
internal fun getPanelWidth(): Dp = 420.dp

/** Panel abierto con el mando (tecla pulsada sobre el video en pantalla completa). */
internal fun setHeldPressed(state: MutableState<Boolean>, value: Boolean) {
    // A plain write into the remembered state; panelVisible reads heldPressed, so a change
    // recomposes the panel area.
    state.value = value
}

/** Panel lateral mostrado por un toque en la franja izquierda. */
internal fun setControlsShownValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Read by panelVisible and by the back handler to decide whether the tap-opened panel is on
 * screen.
 */
internal fun isControlsShownValue(state: MutableState<Boolean>): Boolean = state.value

/** Controles sobre el video (pantalla completa, favorito, relación de aspecto). */
internal fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setAspectModeValue(state: MutableState<String>, value: String) {
    // The player area understands "4:3" and "fill"; any other value, such as the default "16:9",
    // fits the video.
    state.value = value
}

// ╔═══════════════════════════════════════════════════════════════════╗
// ║ CANALES — Categorías, búsqueda, lista y reproductor embebido      ║
// ╚═══════════════════════════════════════════════════════════════════╝
@Composable
fun ChannelsScreen(onBack: () -> Unit) {
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so data and selection
    // survive recomposition and configuration changes.
    val viewModel: ChannelsViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val view = LocalView.current
    // This lifecycle is used below to pause and resume the player.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    val heldPressed = remember { mutableStateOf(false) }
    val controlsShown = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val aspectMode = remember { mutableStateOf("16:9") }
    // Time of the last tap in the left strip; 0 means there has been none yet, which keeps the 8 s
    // close timer from running.
    val stripTapTime = remember { mutableLongStateOf(0L) }
    // Each new value restarts the 4 s countdown that hides the overlay controls.
    val lastTap = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // True while the stream is stopped. It shows the interruption overlay and triggers the
    // auto-retry; a new URL or a retry clears it.
    val stalled = remember { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }

    // Handlers are remembered with viewModel as the key, so each recomposition passes the same
    // instances down and a new view model yields new ones; ChannelSelectHandler also receives
    // heldPressed.
    val onSelectChannel = remember(viewModel) { ChannelSelectHandler(viewModel, heldPressed) }
    val onToggleFavorite = remember(viewModel) { ToggleFavoriteRef(viewModel) }
    val onSelectCategory = remember(viewModel) { SelectCategoryRef(viewModel) }
    val onRefreshP2P = remember(viewModel) { RefreshChannelsRef(viewModel) }
    val onSearchChange = remember(viewModel) { SearchChangeRef(viewModel) }
    val onToggleFullscreen = remember(viewModel) { ToggleFullscreenAction(viewModel) }
    val onExitFullscreen = remember(viewModel) { ToggleFullscreenRef(viewModel) }
    val onHidePanel = remember { HidePanelAction(heldPressed) }
    // remember without keys is enough here, because the MutableState objects handed in keep the
    // same identity for the life of the composable.
    val tapHandler = remember { PointerTapHandler(stripTapTime, lastTap, controlsShown, controlsVisible, heldPressed) }

    // En pantalla completa el panel se superpone al video solo cuando se pide.
    val panelVisible = !state.isFullscreen || isControlsShownValue(controlsShown) || heldPressed.value

    // ── ExoPlayer embebido ──────────────────────────────────────────
    val exoPlayer = remember {
        // Remembered so that one player lives across recompositions; playWhenReady is set once, so
        // each later prepare() starts playback as soon as it can.
        ExoPlayer.Builder(context).build().apply { playWhenReady = true }
    }

    // La URL ya viene del ViewModel (proxy HLS local o directa).
    LaunchedEffect(state.playingUrl) {
        // An empty URL leaves the player untouched, so whatever was loaded keeps its state.
        if (state.playingUrl.isNotEmpty()) {
            stalled.value = false
            // stalled is reset first so the previous stream's interruption overlay disappears; the
            // old item is then stopped and removed before the new one is set and prepared.
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            exoPlayer.setMediaItem(MediaItem.fromUri(state.playingUrl))
            exoPlayer.prepare()
        }
    }

    // Shared by the Retry button and the auto-retry: it counts the attempt, hides the overlay and
    // prepares the current item again from its default position, which for a live stream is the
    // live edge.
    val reintentar = {
        retryCount.intValue += 1
        stalled.value = false
        exoPlayer.seekToDefaultPosition()
        exoPlayer.prepare()
    }

    // Reintento automático 5 s después de quedar parado.
    LaunchedEffect(stalled.value) {
        // The effect restarts whenever stalled flips, so clearing it cancels a pending wait. For
        // example, a stall at t=0 triggers a retry at t=5 s; if the stream stalls again, the new
        // true value starts another 5 s wait.
        if (!stalled.value || state.playingUrl.isEmpty()) return@LaunchedEffect
        kotlinx.coroutines.delay(5_000L)
        reintentar()
    }

    // Keyed on the player and the lifecycle. The listener, which gets stalled and retryCount, and
    // the lifecycle observer are attached here, and PlayerDisposable receives both, along with the
    // player, as the effect's disposal.
    DisposableEffect(exoPlayer, lifecycle) {
        val listener = PlayerListener(exoPlayer, stalled, view, retryCount)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Going to the background pauses the player and coming back resumes it; other
                // events are ignored.
                Lifecycle.Event.ON_PAUSE -> exoPlayer.pause()
                Lifecycle.Event.ON_RESUME -> exoPlayer.play()
                else -> Unit
            }
        }
        exoPlayer.addListener(listener)
        lifecycle.addObserver(observer)
        PlayerDisposable(view, exoPlayer, listener, lifecycle, observer)
    }

    // ── Pantalla completa: barras del sistema ocultas ───────────────
    DisposableEffect(state.isFullscreen) {
        // as? yields null when the context is not an Activity, and then the system bars are left
        // as they are.
        val activity = context as? Activity
        val win = activity?.window
        if (state.isFullscreen && win != null) {
            WindowInsetsControllerCompat(win, view).apply {
                hide(WindowInsetsCompat.Type.systemBars())
                // An edge swipe shows the bars temporarily without leaving fullscreen.
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Cada cambio de modo empieza con el panel superpuesto cerrado.
        setControlsShownValue(controlsShown, false)
        setHeldPressed(heldPressed, false)
        // SystemBarsDisposable gets the activity and the view for the disposal step, which runs
        // before the effect reruns on the next mode change and when the screen leaves composition.
        SystemBarsDisposable(activity, view)
    }

    // Los controles sobre el video se ocultan 4 s después del último toque.
    LaunchedEffect(lastTap.longValue, controlsVisible.value) {
        // Keyed on lastTap and controlsVisible: a new tap restarts the countdown, and once the
        // controls are hidden no timer is scheduled until something shows them again.
        if (!controlsVisible.value) return@LaunchedEffect
        kotlinx.coroutines.delay(4_000L)
        setControlsVisible(controlsVisible, false)
    }

    // El panel abierto con un toque en pantalla completa se cierra 8 s después del último toque
    // dentro de la franja.
    LaunchedEffect(stripTapTime.longValue) {
        // 0 is the initial value, meaning no strip tap has happened yet.
        if (stripTapTime.longValue == 0L) return@LaunchedEffect
        kotlinx.coroutines.delay(8_000L)
        setControlsShownValue(controlsShown, false)
    }

    // Back closes one layer at a time: first a remote-opened panel, then a tap-opened panel, and
    // only then fullscreen itself. Outside fullscreen the handler is disabled and back is left to
    // other handlers.
    BackHandler(enabled = state.isFullscreen) {
        when {
            heldPressed.value -> onHidePanel()
            isControlsShownValue(controlsShown) -> setControlsShownValue(controlsShown, false)
            else -> onExitFullscreen()
        }
    }

    // The whole screen is one focus group, and pointerInput, keyed on tapHandler, runs handleTaps
    // in one pointer-event scope that sees the pointer events of the whole screen, on the video as
    // well as on the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background())
            .focusProperties(FocusExitProperties)
            .focusGroup()
            .pointerInput(tapHandler) { awaitPointerEventScope { with(tapHandler) { handleTaps() } } }
    ) {
        // ── Reproductor ─────────────────────────────────────────────
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = if (state.isFullscreen) 0.dp else getPanelWidth())
                .background(Color.Black)
                .focoCuando(enabled = state.isFullscreen && !panelVisible, focusKey = state.isFullscreen)
                .onKeyEvent { event ->
                    // Con el mando, OK o izquierda sobre el video abren el panel oculto.
                    val abre = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.DirectionLeft
                    // Only key-down counts, so the key-up that follows does nothing. Returning
                    // true consumes the event; any other key returns false and is left to the
                    // default handling.
                    if (state.isFullscreen && !panelVisible && event.type == KeyEventType.KeyDown && abre) {
                        setHeldPressed(heldPressed, true)
                        setControlsVisible(controlsVisible, true)
                        true
                    } else false
                }
                .focusable(),
            contentAlignment = Alignment.Center
        ) {
            // "4:3" gives the view the full height and a width of 4/3 of it, centered by the
            // parent; for example, 1080 px high makes it 1440 px wide. Other modes use the whole
            // area.
            val frameModifier = if (aspectMode.value == "4:3") {
                Modifier.fillMaxHeight().aspectRatio(4f / 3f, matchHeightConstraintsFirst = true)
            } else {
                Modifier.fillMaxSize()
            }
            // factory builds the PlayerView once, with the shared player and no built-in
            // controller, because this screen draws its own overlay. update runs on recompositions
            // that read aspectMode and switches between stretching ("fill") and fitting.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        player = exoPlayer
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                },
                modifier = frameModifier,
                update = { pv ->
                    pv.resizeMode = when (aspectMode.value) {
                        "fill" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            )

            // Fuera de pantalla completa, un toque sobre el video del canal en curso la activa.
            state.playingChannel?.let { playing ->
                if (!state.isFullscreen) {
                    // A transparent layer over the video catches the click; it exists only outside
                    // fullscreen and while a channel is playing.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .clickable(onClick = StreamClickAction(onSelectChannel, playing))
                    )
                }
            }

            // Shown over the video while stalled, with the attempt count and a manual retry
            // button.
            if (stalled.value) {
                Column(
                    modifier = Modifier.background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(8.dp)).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Señal interrumpida (intento ${retryCount.intValue})", color = AppColors.textPrimary(), fontSize = 13.sp)
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = reintentar,
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary()),
                        content = ChannelsScreenSingletons.retryButtonContentLambda
                    )
                }
            }

            // The overlay controls show only while controlsVisible is true and a channel is
            // playing; the 4 s timer hides them.
            AnimatedVisibility(
                visible = controlsVisible.value && state.playingChannel != null,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Box(Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(6.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        state.playingChannel?.let { playing ->
                            Text(
                                playing.name,
                                color = AppColors.textPrimary(),
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(start = 10.dp).width(180.dp)
                            )
                            IconButton(onClick = FavoriteClickAction(onToggleFavorite, playing)) {
                                // FavoriteIconContent returns composable content that is invoked
                                // at once; its argument says whether the playing channel is among
                                // the favorites.
                                FavoriteIconContent(state.favoriteIds.contains(playing.streamId))()
                            }
                        }
                        IconButton(onClick = onToggleFullscreen, content = ChannelsScreenSingletons.fullscreenIconLambda)
                    }
                    // Each chosen mode goes through a SetAspectModeAction that is built and
                    // invoked on every change.
                    AspectRatioControls.AspectRatioBar(
                        current = aspectMode.value,
                        onChange = { mode -> SetAspectModeAction(mode, aspectMode)() },
                        modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 14.dp)
                    )
                }
            }
        }

        // ── Panel lateral: cabecera, buscador, categorías y canales ──
        AnimatedVisibility(
            visible = panelVisible,
            enter = slideInHorizontally(initialOffsetX = PanelEnterOffset) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = PanelExitOffset) + fadeOut()
        ) {
            // In fullscreen the panel is slightly translucent over the video and forms its own
            // focus group; outside fullscreen it is opaque and sits in the 420 dp space that the
            // player's start padding leaves free.
            Column(
                modifier = Modifier
                    .width(getPanelWidth())
                    .fillMaxHeight()
                    .background(AppColors.surface().copy(alpha = if (state.isFullscreen) 0.94f else 1f))
                    .then(if (state.isFullscreen) Modifier.focusProperties(ExitFocusConfigurer).focusGroup() else Modifier)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onBack, content = ChannelsScreenSingletons.arrowBackIconLambda)
                    // Shows the name of the selected category, or "Canales" when none is selected.
                    Text(
                        state.selectedCategory?.categoryName ?: "Canales",
                        color = AppColors.textPrimary(),
                        fontSize = 15.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // The refresh button uses the same handler that the P2P category row receives.
                    IconButton(onClick = onRefreshP2P, content = ChannelsScreenSingletons.refreshIconLambda)
                }
                // Every change goes to the view model, and the field shows state.searchQuery, so
                // the text always follows that state.
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = onSearchChange,
                    placeholder = ChannelsScreenSingletons.searchPlaceholderLambda,
                    leadingIcon = ChannelsScreenSingletons.searchIconLambda,
                    singleLine = true,
                    textStyle = androidx.compose.material3.LocalTextStyle.current.copy(color = AppColors.textPrimary(), fontSize = 13.sp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = AppColors.surfaceVariant(),
                        unfocusedContainerColor = AppColors.surfaceVariant(),
                        cursorColor = AppColors.accent(),
                        focusedBorderColor = AppColors.accent(),
                        unfocusedBorderColor = AppColors.outline()
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .buscadorNavegable()
                )
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.weight(1f)) {
                    val categories = state.categories
                    LazyColumn(modifier = Modifier.width(170.dp).fillMaxHeight()) {
                        item(content = ChannelsScreenSingletons.categoryHeaderLambda)
                        // Built once per recomposition from the current lists and counts and
                        // shared by all rows; the LazyColumn calls it with its item scope and the
                        // row position.
                        val categoryItem = CategoryItemContent(
                            categories, state.selectedCategory, onSelectCategory,
                            state.isLoadingP2P, state.p2pPeerCount, onRefreshP2P, state.categoryCounts
                        )
                        items(categories.size, contentType = IndexedMapper(NoOpCallback, categories)) { position ->
                            categoryItem(this, position)
                        }
                    }
                    Box(Modifier.width(1.dp).fillMaxHeight().background(AppColors.divider()))
                    val channels = state.channels
                    val channelItem = ChannelListItem(
                        channels, state.playingChannel, state.favoriteIds, onSelectChannel, onToggleFavorite
                    )
                    // The channel list takes the width that remains after the 170 dp category
                    // column and the 1 dp divider.
                    LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight().focoInicial()) {
                        // channelItem is invoked with the row index; like the categories, it reads
                        // from lists taken at this recomposition.
                        items(channels.size, contentType = StreamIndexedMapper(NullStreamCallback, channels)) { index ->
                            with(channelItem) { invoke(index) }
                        }
                    }
                }
            }
        }
    }
}
