/*
 * Detects TV or remote-driven setups and provides Compose modifiers for D-pad navigation.
 * isTelevisionDevice feeds esTv, which together with keyboard input mode decides modoMando.
 * focoInicial uses modoMando to choose whether focoCuando should pull focus on entry.
 * campoNavegable intercepts keys before children see them, routing arrows, center/enter and Back,
 * and can toggle the soft keyboard; buscadorNavegable is its keyboard-managing preset.
 * resaltarFoco draws focus feedback from its own remembered focus state, and saltoConMargen defers
 * a callback by 180 ms.
 */
package app.ui.tv

import androidx.compose.ui.ExperimentalComposeUiApi
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ui.theme.AccentPrimary as accentColor

/**
 * Any one of three signals is enough: TV UI mode, the leanback feature, or no touchscreen, so a
 * touchless non-TV device also counts. If the service cast yields null, the mode check is false
 * and the feature checks decide.
 */
fun isTelevisionDevice(ctx: Context): Boolean {
    val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    val packageManager = ctx.packageManager
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
}

@Composable
fun esTv(): Boolean {
    val context = LocalContext.current
    // Keyed on context, so the system lookups run once per context rather than on every
    // recomposition.
    return remember(context) { isTelevisionDevice(context) }
}

/**
 * True on TV devices in any input mode; elsewhere only while Compose's input mode is Keyboard.
 */
@Composable
fun modoMando(): Boolean =
    esTv() || LocalInputModeManager.current.inputMode == InputMode.Keyboard

@Composable
fun Modifier.resaltarFoco(
    color: Color = accentColor,
    shape: Shape = RoundedCornerShape(6.dp),
    borderWidth: Dp = 2.dp,
    backgroundMix: Boolean = false,
    detectDescendants: Boolean = false
): Modifier {
    // Each call site remembers its own flag, so the highlight follows only the element this
    // modifier is applied to.
    var focused by remember { mutableStateOf(false) }
    // With detectDescendants, hasFocus lights a container whenever any child holds focus;
    // otherwise only direct focus counts.
    val onFocus: (FocusState) -> Unit = remember(detectDescendants) {
        { state -> focused = if (detectDescendants) state.hasFocus else state.isFocused }
    }
    // When unfocused, the border is 0 dp and transparent, so nothing shows. The tint appears only
    // when focused with backgroundMix, at 16% alpha of color.
    return this
        .onFocusChanged(onFocus)
        .then(if (focused && backgroundMix) Modifier.background(color = color.copy(alpha = 0.16f), shape = shape) else Modifier)
        .border(
            width = if (focused) borderWidth else 0.dp,
            color = if (focused) color else Color.Transparent,
            shape = shape
        )
}

@Composable
fun Modifier.campoNavegable(
    onRightEdge: (() -> Unit)? = null,
    nextFocus: FocusRequester? = null,
    onEnter: (() -> Unit)? = null,
    enabled: Boolean = true,
    manageKeyboard: Boolean = false,
    abajo: (() -> Unit)? = null
): Modifier {
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // This is the modifier's own belief about the soft keyboard. It changes only through the show
    // and hide calls here, so a keyboard opened or closed elsewhere is not reflected.
    var keyboardVisible by remember { mutableStateOf(false) }
    var enterPressed by remember { mutableStateOf(false) }

    return this
        .onFocusChanged {
            // On arrival by D-pad, the keyboard is hidden, so a center press is needed to open it.
            if (manageKeyboard && it.isFocused && inputModeManager.inputMode == InputMode.Keyboard) {
                keyboardController?.hide()
                keyboardVisible = false
            }
        }
        .onPreviewKeyEvent { event ->
            if (!enabled) return@onPreviewKeyEvent false
            when {
                // Back is consumed on both down and up while the keyboard is open, so it only
                // closes the keyboard and never also navigates back; the flag is cleared on up.
                event.key == Key.Back && keyboardVisible -> {
                    if (event.type == KeyEventType.KeyUp) {
                        keyboardController?.hide()
                        keyboardVisible = false
                    }
                    true
                }
                // The enter action fires on key up, after the matching key down was consumed.
                enterPressed && event.type == KeyEventType.KeyUp -> {
                    enterPressed = false
                    onEnter?.invoke()
                    true
                }
                // Any other non-down event passes through, such as the key up of an arrow.
                event.type != KeyEventType.KeyDown -> false
                else -> {
                    val moveDirection = when (event.key) {
                        Key.DirectionUp -> FocusDirection.Up
                        Key.DirectionDown -> FocusDirection.Down
                        Key.DirectionLeft -> FocusDirection.Left
                        Key.DirectionRight -> FocusDirection.Right
                        else -> null
                    }
                    val isCenter = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                    when {
                        // Right with nextFocus always jumps there and is consumed, even if
                        // requestFocus throws inside runCatching.
                        moveDirection == FocusDirection.Right && nextFocus != null -> {
                            runCatching { nextFocus.requestFocus() }
                            true
                        }
                        // Down jumps straight to abajo (the next field or button) instead of searching.
                        moveDirection == FocusDirection.Down && abajo != null -> {
                            abajo()
                            true
                        }
                        // Arrows are consumed even when moveFocus finds no target; onRightEdge
                        // runs only when a Right move fails.
                        moveDirection != null -> {
                            val moved = focusManager.moveFocus(moveDirection)
                            if (!moved && moveDirection == FocusDirection.Right) onRightEdge?.invoke()
                            true
                        }
                        // With manageKeyboard, the first center press opens the keyboard. The next
                        // center down arms enterPressed, and its key up fires onEnter.
                        isCenter && onEnter != null && (!manageKeyboard || keyboardVisible) -> {
                            enterPressed = true
                            true
                        }
                        isCenter && manageKeyboard && !keyboardVisible -> {
                            keyboardController?.show()
                            keyboardVisible = true
                            true
                        }
                        else -> false
                    }
                }
            }
        }
}

/**
 * No onEnter is passed, so center only opens the keyboard and Back closes it.
 */
@Composable
fun Modifier.buscadorNavegable(onRightEdge: (() -> Unit)? = null): Modifier =
    campoNavegable(onRightEdge = onRightEdge, manageKeyboard = true)

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Modifier.focoCuando(
    enabled: Boolean,
    detectDescendants: Boolean = true,
    focusKey: Any? = null
): Modifier {
    val focusRequester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    var focused by remember { mutableStateOf(false) }

    // Restarts whenever enabled or focusKey changes, so a new focusKey triggers a fresh focus
    // grab.
    LaunchedEffect(enabled, focusKey) {
        if (!enabled) return@LaunchedEffect
        // Switching to Keyboard input mode also makes modoMando return true from then on.
        inputModeManager.requestInputMode(InputMode.Keyboard)
        // Keep requesting focus until it has held for three consecutive checks.
        var stableFrames = 0
        // Up to 30 checks, 120 ms apart. Example: the request made on check 1 succeeds, checks 2–4
        // count 1, 2 and 3, and the loop ends. Losing focus resets the count and requests again;
        // after 30 checks it stops silently.
        repeat(30) {
            if (focused) {
                stableFrames += 1
                if (stableFrames >= 3) return@LaunchedEffect
            } else {
                stableFrames = 0
                runCatching { focusRequester.requestFocus() }
            }
            delay(120L)
        }
    }

    // With detectDescendants, focus on a descendant counts as held, so a container whose child
    // takes focus ends the retry loop.
    val onFocus: (FocusState) -> Unit = remember(detectDescendants) {
        { state -> focused = if (detectDescendants) state.hasFocus else state.isFocused }
    }

    return this
        .onFocusChanged(onFocus)
        .focusRequester(focusRequester)
}

/**
 * Grabs focus only on TV or in keyboard mode, so touch users get no forced focus.
 */
@Composable
fun Modifier.focoInicial(): Modifier =
    focoCuando(enabled = modoMando())

@Composable
fun saltoConMargen(alSaltar: () -> Unit): () -> Unit {
    // The coroutine is tied to this composition. If it leaves within 180 ms, the launch is
    // cancelled and alSaltar never runs. Each call starts its own delay, so two quick calls run
    // alSaltar twice.
    val scope = rememberCoroutineScope()
    return { scope.launch { delay(180L); alSaltar() } }
}
