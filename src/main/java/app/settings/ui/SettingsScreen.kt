package app.settings.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.theme.AppColors
import app.ui.tv.campoNavegable
import app.ui.tv.focoCuando
import app.ui.tv.focoInicial
import app.ui.tv.resaltarFoco
import app.ui.tv.saltoConMargen
import com.melvenia.app.data.AppSettings
import com.melvenia.app.ui.settings.SettingsViewModel

/**
 * Pantalla de Ajustes con tres secciones:
 *
 * ## 1. Control parental
 * Activa/desactiva el filtrado de contenido para adultos y permite
 * establecer o cambiar el PIN parental.
 *
 * ## 2. Reproductor
 * Configura el renderer por tipo de contenido:
 *   - **Canales**
 *   - **Películas**
 *   - **Series**
 *
 * El renderer `native` usa decodificación por software. El renderer
 * `default` se muestra como "Hardware".
 *
 * ## 3. Actualizaciones
 * Comprueba si hay una nueva versión y ofrece descargarla e instalarla.
 *
 * Los cambios del reproductor se guardan al pulsar "Guardar cambios".
 *
 * @param onBack Callback para volver a la pantalla anterior.
 * @param model  [SettingsViewModel] obtenido por defecto con `viewModel()`.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    model:  SettingsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state does not update in the
    // background.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Cada vez que la pantalla vuelve a primer plano (ON_RESUME) se avisa
    // al ViewModel con alVolverALaPantalla().
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so the observer is registered again if the owner changes, and
    // onDispose removes it. Without that, a stale observer would keep calling the ViewModel after
    // the screen leaves. A lifecycle replays events up to its current state to a newly added
    // observer, so ON_RESUME also fires on first entry when the screen is already resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.alVolverALaPantalla()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // ─── Diálogo de PIN (compartido entre los dos modos) ─────────────────────
    if (state.isPinDialogVisible) {
        // The same dialog serves both modes, and mode decides which fields appear. Dismissing it,
        // by Cancelar, back or a tap outside, goes to cancelPinDialog.
        PinDialog(
            mode    = state.pinDialogMode,
            error   = state.pinError,
            onConfirm = model::confirmPinDialog,
            onDismiss = model::cancelPinDialog,
        )
    }

    // Only the inner column scrolls. It takes the height left over by weight(1f), so the header
    // row and divider stay fixed at the top.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background())
    ) {
        // Cabecera con botón atrás y versión de la app
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.surfaceVariant())
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, null,
                    tint     = AppColors.textPrimary(),
                    modifier = Modifier.size(22.dp),
                )
            }
            // weight(1f) makes the title fill the free space, which pushes the version label to
            // the right edge.
            Text(
                "Ajustes",
                color      = AppColors.textPrimary(),
                fontSize   = 17.sp,
                fontWeight = FontWeight.Bold,
                modifier   = Modifier.weight(1f).padding(horizontal = 8.dp),
            )
            Text(
                "v${AppSettings.VERSION_NAME}",
                color    = AppColors.textMuted(),
                fontSize = 11.sp,
            )
            Spacer(Modifier.width(12.dp))
        }

        HorizontalDivider(color = AppColors.outline())

        // Contenido scrollable con las tres secciones
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {

            // ── Sección: Control parental ─────────────────────────────────────
            SettingsCard(
                icon  = Icons.Default.Lock,
                title = "Control parental",
                color = AppColors.accent(),
            ) {
                Row(
                    modifier          = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            if (state.parentalEnabled) "Activado — oculta contenido adulto"
                            else "Desactivado",
                            color    = if (state.parentalEnabled) AppColors.accent() else AppColors.textSecondary(),
                            fontSize = 13.sp,
                        )
                        if (state.parentalPin.isNotEmpty()) {
                            Text(
                                "PIN configurado",
                                color    = AppColors.textMuted(),
                                fontSize = 11.sp,
                            )
                        }
                    }
                    // The switch never flips on its own. checked always follows
                    // state.parentalEnabled, and a tap only calls toggleParental. The switch
                    // moves only when the ViewModel changes that
                    // state, for example after a PIN check.
                    Switch(
                        checked         = state.parentalEnabled,
                        onCheckedChange = { model.toggleParental() },
                        modifier        = Modifier
                            .focoInicial()
                            .resaltarFoco(color = AppColors.accent()),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AppColors.accent(),
                            checkedTrackColor = AppColors.accent().copy(0.4f),
                        ),
                    )
                }

                // Botón para cambiar el PIN (solo visible cuando está activado)
                if (state.parentalEnabled) {
                    // The change-PIN button exists only while control is on. Turning it off
                    // removes the button from the card.
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick  = model::changePin,
                        modifier = Modifier.height(34.dp),
                        shape    = RoundedCornerShape(8.dp),
                        colors   = ButtonDefaults.outlinedButtonColors(
                            contentColor = AppColors.accent()
                        ),
                        border = BorderStroke(1.dp, AppColors.accent().copy(0.5f)),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
                    ) {
                        // Both labels lead to the same changePin action. An empty
                        // parentalPin only changes the wording shown.
                        Text(
                            if (state.parentalPin.isEmpty()) "ESTABLECER PIN"
                            else "CAMBIAR PIN",
                            fontSize   = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            // ── Sección: Reproductor ──────────────────────────────────────────
            SettingsCard(
                icon  = Icons.Default.Settings,
                title = "Reproductor",
                color = AppColors.secondary(),
            ) {
                // Una fila por tipo de contenido: Canales / Películas / Series
                RendererRow(
                    label    = "Canales",
                    value    = state.rendererChannels,
                    onSelect = model::setRendererChannels,
                )
                Spacer(Modifier.height(10.dp))
                RendererRow(
                    label    = "Películas",
                    value    = state.rendererMovies,
                    onSelect = model::setRendererMovies,
                )
                Spacer(Modifier.height(10.dp))
                RendererRow(
                    label    = "Series",
                    value    = state.rendererSeries,
                    onSelect = model::setRendererSeries,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "El modo 'Native' puede mejorar la fluidez en algunos dispositivos usando decodificación por software.",
                    color    = AppColors.textMuted(),
                    fontSize = 11.sp,
                )
            }

            // Botón guardar
            Button(
                onClick  = model::saveAll,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled  = !state.isSaving,
                shape    = RoundedCornerShape(10.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor         = AppColors.primary(),
                    disabledContainerColor = AppColors.primary().copy(0.4f),
                ),
            ) {
                // isSaving is tested first, so the spinner wins even while savedOk is still true
                // from an earlier save. The button is also disabled while saving, which keeps
                // saveAll from being started twice.
                when {
                    state.isSaving -> {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(18.dp),
                            color       = AppColors.textPrimary(),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Guardando...", fontSize = 14.sp)
                    }
                    state.savedOk -> {
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text("Guardado", fontSize = 14.sp)
                    }
                    else ->
                        Text(
                            "GUARDAR CAMBIOS",
                            fontSize      = 14.sp,
                            fontWeight    = FontWeight.Bold,
                            letterSpacing = 1.sp,
                        )
                }
            }

            HorizontalDivider(color = AppColors.outline())

            // ── Sección: Actualizaciones ──────────────────────────────────────
            SettingsCard(
                icon  = Icons.Default.SystemUpdate,
                title = "Actualizaciones",
                color = AppColors.tertiary(),
            ) {
                Text(
                    "Versión instalada: ${AppSettings.VERSION_NAME}",
                    color      = AppColors.textSecondary(),
                    fontSize   = 12.sp,
                    modifier   = Modifier.padding(bottom = 10.dp),
                )

                // Mensaje de resultado de la última comprobación
                if (state.updateMessage.isNotEmpty()) {
                    // Accent colour and bold weight only when an update is available. Any other
                    // result message uses the secondary colour.
                    Text(
                        text       = state.updateMessage,
                        color      = if (state.updateAvailable) AppColors.accent() else AppColors.secondary(),
                        fontSize   = 12.sp,
                        fontWeight = if (state.updateAvailable) FontWeight.SemiBold
                                     else FontWeight.Normal,
                        modifier   = Modifier.padding(bottom = 10.dp),
                    )
                }

                // Botón de descarga / barra de progreso
                if (state.updateAvailable && !state.downloadComplete) {
                    // While downloading, the progress bar takes the place of the download button,
                    // so no second download can be started from here. This whole block disappears
                    // once downloadComplete is true.
                    if (state.isDownloading) {
                        // Barra de progreso de descarga
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                        ) {
                            // downloadProgress is read as a fraction from 0 to 1. The lambda form
                            // lets the bar pick up each new value.
                            LinearProgressIndicator(
                                progress  = { state.downloadProgress },
                                modifier  = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                                color     = AppColors.tertiary(),
                                trackColor = AppColors.background(),
                            )
                            Spacer(Modifier.height(6.dp))
                            // The fraction is scaled and truncated, not rounded. 0.42 shows "42%",
                            // and 0.999 still shows "99%".
                            Text(
                                "Descargando... ${(state.downloadProgress * 100).toInt()}%",
                                color    = AppColors.textSecondary(),
                                fontSize = 11.sp,
                            )
                        }
                    } else {
                        // Botón "Descargar e instalar"
                        Button(
                            onClick  = { model.downloadAndInstall(context) },
                            modifier = Modifier.fillMaxWidth().height(42.dp).padding(bottom = 8.dp),
                            shape    = RoundedCornerShape(8.dp),
                            colors   = ButtonDefaults.buttonColors(containerColor = AppColors.tertiary()),
                        ) {
                            Icon(Icons.Default.Download, null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("DESCARGAR E INSTALAR v${state.updateVersion}", fontSize = 13.sp, letterSpacing = 0.5.sp)
                        }
                    }
                    // Mensaje de error de descarga
                    if (state.downloadError.isNotEmpty()) {
                        // Download errors appear only inside the update-available block. If
                        // updateAvailable turns false or the download completes, the error text is
                        // hidden along with it.
                        Spacer(Modifier.height(4.dp))
                        Text(
                            state.downloadError,
                            color    = AppColors.error(),
                            fontSize = 11.sp,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }

                // Estado de descarga completada
                if (state.downloadComplete) {
                    // Shown instead of the download controls, since that block requires
                    // !downloadComplete.
                    Row(
                        modifier          = Modifier.padding(bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Check, null, modifier = Modifier.size(16.dp), tint = AppColors.secondary())
                        Spacer(Modifier.width(6.dp))
                        Text("Descarga completa. Instalando...", color = AppColors.secondary(), fontSize = 12.sp)
                    }
                }

                // Botón "Buscar actualizaciones"
                OutlinedButton(
                    onClick  = model::checkForUpdates,
                    modifier = Modifier.height(36.dp),
                    enabled  = !state.isCheckingUpdate && !state.isDownloading,
                    shape    = RoundedCornerShape(8.dp),
                    colors   = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.tertiary()),
                    border   = BorderStroke(1.dp, AppColors.tertiary().copy(0.5f)),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
                ) {
                    // The check button is disabled while a check or a download is running, so
                    // checkForUpdates cannot overlap either one.
                    if (state.isCheckingUpdate) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(14.dp),
                            color       = AppColors.tertiary(),
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Comprobando...", fontSize = 12.sp)
                    } else {
                        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("BUSCAR ACTUALIZACIONES", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // Trailing space so the last card does not end flush with the bottom of the scroll
            // area.
            Spacer(Modifier.height(24.dp))
        }
    }
}

// ─── Componentes internos ─────────────────────────────────────────────────────

/**
 * Contenedor de sección de ajustes: tarjeta con icono + título y un
 * slot de contenido. Reutilizada por todas las secciones.
 */
@Composable
private fun SettingsCard(
    icon:    ImageVector,
    title:   String,
    color:   Color,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip comes before background, so the surface colour follows the rounded corners. padding
    // comes last, so the header and content sit 16dp inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppColors.surface())
            .padding(16.dp),
    ) {
        // Cabecera con icono y título
        Row(
            modifier          = Modifier.padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon badge: a 32dp rounded square tinted with the section colour at 15% alpha, with
            // the icon centred in it.
            Box(
                modifier         = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(color.copy(0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, tint = color, modifier = Modifier.size(17.dp))
            }
            Spacer(Modifier.width(10.dp))
            Text(
                title,
                color      = AppColors.textPrimary(),
                fontSize   = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Slot content is laid out in this same column, below the header, which is why it receives
        // ColumnScope.
        content()
    }
}

/**
 * Fila con el nombre del tipo de contenido (izquierda) y los dos chips de
 * selección de modo (derecha).
 *
 * Cada chip seleccionado toma su propio color de realce.
 *
 * @param label    Nombre legible ("Canales", "Películas", "Series").
 * @param value    Modo actual ("default" o "native").
 * @param onSelect Callback con el nuevo modo seleccionado.
 */
@Composable
private fun RendererRow(label: String, value: String, onSelect: (String) -> Unit) {
    Row(
        modifier          = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed 80dp width keeps the chips of all three rows (Canales, Películas, Series)
        // lined up in the same columns.
        Text(label, color = AppColors.textSecondary(), fontSize = 12.sp, modifier = Modifier.width(80.dp))
        Spacer(Modifier.width(8.dp))
        // The "Hardware" chip stands for the stored value "default". A value that is neither
        // "default" nor "native" selects no chip.
        RendererChip("Hardware", value == AppSettings.RENDERER_DEFAULT, AppColors.secondary()) { onSelect(AppSettings.RENDERER_DEFAULT) }
        Spacer(Modifier.width(8.dp))
        RendererChip("Native",   value == AppSettings.RENDERER_NATIVE,  AppColors.accent()) { onSelect(AppSettings.RENDERER_NATIVE)  }
    }
}

/**
 * Chip seleccionable para elegir el renderer.
 *
 * Cuando está seleccionado, borde y texto toman el [color] pasado como parámetro.
 *
 * @param text     Etiqueta del chip.
 * @param selected Si es el modo activo para ese tipo de contenido.
 * @param color    Color de realce cuando está seleccionado.
 * @param onClick  Callback al pulsar.
 */
@Composable
private fun RendererChip(
    text:     String,
    selected: Boolean,
    color:    Color,
    onClick:  () -> Unit,
) {
    // Order matters here. clip comes before clickable, so the press ripple stays inside the
    // rounded shape. padding comes after clickable, so the padded area is also clickable.
    Box(
        modifier         = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) color.copy(0.18f) else AppColors.surfaceVariant())
            .border(
                if (selected) 1.5.dp else 0.5.dp,
                if (selected) color else AppColors.outline(),
                RoundedCornerShape(6.dp),
            )
            .resaltarFoco(color = color, shape = RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        Text(
            text,
            color      = if (selected) color else AppColors.textSecondary(),
            fontSize   = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Diálogo para establecer o verificar el PIN parental.
 *
 * - **SET**: pide PIN y confirmación.
 * - Otro modo: pide sólo el PIN actual.
 *
 * Al confirmar llama a [onConfirm] con el PIN y su confirmación (vacía si
 * no se muestra el segundo campo). El PIN se muestra como puntos
 * (`PasswordVisualTransformation`).
 *
 * @param mode      [PinDialogMode] actual — controla qué campos mostrar.
 * @param error     Mensaje de error de validación desde el ViewModel (o vacío).
 * @param onConfirm Callback al confirmar (pin, confirmPin).
 * @param onDismiss Callback al cancelar sin cambios.
 */
@Composable
private fun PinDialog(
    mode:      PinDialogMode,
    error:     String,
    onConfirm: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember con key = mode para resetear los campos al cambiar de modo
    var pin        by remember(mode) { mutableStateOf("") }
    // Both fields are keyed on mode, so switching between SET and the other mode starts them empty
    // again. Outside SET the confirmation field is never shown, so confirmPin stays "" and
    // onConfirm gets an empty second argument.
    var confirmPin by remember(mode) { mutableStateOf("") }

    // Anclas de foco del campo de confirmación y del botón Confirmar.
    val confirmPinRequester = remember { FocusRequester() }
    // Attached to the Confirmar button, the target of IME Done and of moving down from either
    // field.
    val confirmarRequester  = remember { FocusRequester() }
    // Null when no software keyboard controller is available. The jump to Confirmar then only
    // moves focus.
    val teclado             = LocalSoftwareKeyboardController.current
    // Acciones de salto de foco: al campo de confirmación, o al botón
    // Confirmar cerrando antes el teclado.
    val focusConfirmPin = saltoConMargen(
        remember<() -> Unit> { { runCatching { confirmPinRequester.requestFocus() } } }
    )
    // Keyed on teclado so the lambda always hides the keyboard controller of the current
    // composition. The other jump, to the confirmation field, has no key and is built once.
    val focusConfirmar = saltoConMargen(
        remember<() -> Unit>(teclado) {
            {
                // The keyboard is hidden before focus moves, because the Confirmar button takes no
                // text input and would otherwise leave the keyboard open over the dialog. The
                // controller can be null, and then only the focus jump runs.
                teclado?.hide()
                // requestFocus() throws if the requester is not attached to any composable.
                // runCatching keeps a jump from crashing the dialog when its target is not in the
                // tree.
                runCatching { confirmarRequester.requestFocus() }
            }
        }
    )

    // Neither button closes the dialog by itself. Visibility depends only on state.isPinDialogVisible.
    // Confirmar passes (pin, confirmPin) to onConfirm, and the ViewModel decides whether to close
    // the dialog or set an error.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor   = AppColors.surface(),
        title = {
            Text(
                if (mode == PinDialogMode.SET) "Configurar PIN parental"
                else "Verificar PIN",
                color = AppColors.textPrimary(),
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Campo de PIN (siempre visible)
                OutlinedTextField(
                    value           = pin,
                    onValueChange   = { pin = it },
                    label           = {
                        Text(
                            if (mode == PinDialogMode.SET) "Nuevo PIN"
                            else "PIN actual"
                        )
                    },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction    = if (mode == PinDialogMode.SET) ImeAction.Next else ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        // IME Done lleva al botón Confirmar.
                        onDone = { focusConfirmar() },
                        // IME Next salta al campo de confirmación.
                        onNext = { focusConfirmPin() },
                    ),
                    singleLine      = true,
                    modifier        = Modifier
                        .campoNavegable(
                            abajo = if (mode == PinDialogMode.SET) focusConfirmPin else focusConfirmar,
                        )
                        .focoCuando(enabled = true, focusKey = mode),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor     = AppColors.textPrimary(),
                        unfocusedTextColor   = AppColors.textPrimary(),
                        focusedBorderColor   = AppColors.accent(),
                        unfocusedBorderColor = AppColors.outline(),
                        focusedLabelColor    = AppColors.accent(),
                    ),
                )
                // Campo de confirmación · solo en modo SET.
                if (mode == PinDialogMode.SET) {
                    // This field exists only in SET mode, and it is the only place
                    // confirmPinRequester is attached. In the other mode a jump to it would fail,
                    // which is why that jump is wrapped in runCatching.
                    OutlinedTextField(
                        value           = confirmPin,
                        onValueChange   = { confirmPin = it },
                        label           = { Text("Confirmar PIN") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction    = ImeAction.Done,
                        ),
                        // IME Done cierra el teclado y mueve el foco al botón
                        // Confirmar.
                        keyboardActions = KeyboardActions(
                            onDone = { focusConfirmar() },
                        ),
                        singleLine      = true,
                        modifier        = Modifier
                            .campoNavegable(abajo = focusConfirmar)
                            .focusRequester(confirmPinRequester),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor     = AppColors.textPrimary(),
                            unfocusedTextColor   = AppColors.textPrimary(),
                            focusedBorderColor   = AppColors.accent(),
                            unfocusedBorderColor = AppColors.outline(),
                            focusedLabelColor    = AppColors.accent(),
                        ),
                    )
                }
                // Mensaje de error de validación
                if (error.isNotEmpty()) {
                    // The error comes from the ViewModel. It is not cleared when the user types,
                    // only when the ViewModel clears it.
                    Text(error, color = AppColors.error(), fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick  = { onConfirm(pin, confirmPin) },
                modifier = Modifier
                    .resaltarFoco(color = AppColors.accent(), backgroundMix = true)
                    .focusRequester(confirmarRequester),
            ) { Text("Confirmar", color = AppColors.accent()) }
        },
        dismissButton = {
            TextButton(
                onClick  = onDismiss,
                modifier = Modifier.resaltarFoco(),
            ) { Text("Cancelar", color = AppColors.textSecondary()) }
        },
    )
}
