/*
 * Shows a blocking update card driven entirely by the SettingsViewModel state flow. On first
 * composition it asks the model to check for updates, and on every lifecycle ON_RESUME it calls
 * alVolverALaPantalla. The card's lower section is picked from the state flags: a progress bar, a
 * completion notice, or one of two buttons. A check button appears when there is no download URL,
 * and a download button when there is one. An error line sits below whatever is shown and is
 * computed independently of that choice.
 */
package app.ui.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.melvenia.app.data.AppSettings
import com.melvenia.app.ui.settings.SettingsViewModel
import app.ui.theme.AppColors

import app.ui.tv.focoInicial
import app.ui.tv.resaltarFoco

/**
 * Pantalla de actualización obligatoria (Compose).
 *
 * Ocupa toda la pantalla; no hay forma de saltarla: la única acción es buscar la
 * actualización o descargarla e instalarla.
 */
@Composable
fun ActualizacionObligatoriaScreen(
    model: SettingsViewModel = viewModel(),
) {
    // Every emission recomposes the screen, which is how download progress and flag changes reach
    // the UI; collection pauses while the lifecycle is below STARTED.
    val ui by model.state.collectAsStateWithLifecycle()
    // Captured here because onClick lambdas are not composable and cannot read LocalContext
    // themselves; downloadAndInstall receives this context.
    val context = LocalContext.current

    // Re-check on mount.
    LaunchedEffect(Unit) { model.checkForUpdates() }

    // Al volver a primer plano (p. ej. desde el instalador), avisar al ViewModel.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so if a different LifecycleOwner is provided the old observer is
    // disposed and a new one is registered.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.alVolverALaPantalla()
        }
        // An observer added to an already resumed lifecycle is replayed up to ON_RESUME, so
        // alVolverALaPantalla also runs right after the screen first appears, alongside the
        // mount-time check.
        lifecycleOwner.lifecycle.addObserver(obs)
        // Without this removal the observer would stay on the lifecycle after the screen leaves
        // and keep calling into the model.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }

    // Fills the whole window and centres the card, so nothing else is reachable behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background()),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters: widthIn caps the total width including the outer padding, which
        // acts as a margin outside the clipped surface, and the second padding is the card's inner
        // spacing. On a 400dp-wide screen that gives 400, then 336dp of surface, then 280dp of
        // content.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .padding(32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(AppColors.surface())
                .padding(28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Decorative only; the title text below carries the meaning.
            Icon(
                imageVector = Icons.Default.SystemUpdate,
                contentDescription = null,
                tint = AppColors.accent(),
                modifier = Modifier.size(48.dp),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Actualización obligatoria",
                color = AppColors.textPrimary(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            // The installed version comes from the AppSettings constant, and the target version
            // comes from state, so this text changes once a check fills it in.
            Text(
                text = "Esta versión (v${AppSettings.VERSION_NAME}) ya no funciona." +
                    " Instala la v${ui.updateVersion} para seguir viendo.",
                color = AppColors.textSecondary(),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(24.dp))

            // The branches are tested in order, so if isDownloading and downloadComplete are
            // both true the progress bar is shown. The buttons appear only when neither flag is
            // set.
            when {
                ui.isDownloading -> {
                    // Passing progress as a lambda lets the indicator read the latest value when
                    // it draws.
                    LinearProgressIndicator(
                        progress = { ui.downloadProgress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = AppColors.primary(),
                        trackColor = AppColors.background(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The percentage is truncated, not rounded: a progress of 0.457 becomes 45.7,
                    // then 45, so it shows "Descargando... 45%".
                    Text(
                        text = "Descargando... ${(ui.downloadProgress * 100).toInt()}%",
                        color = AppColors.textSecondary(),
                        fontSize = 12.sp,
                    )
                }
                // No button is offered here, so the screen waits for the model to change state.
                ui.downloadComplete -> {
                    Text(
                        text = "Descarga completa. Instalando...",
                        color = AppColors.success(),
                        fontSize = 13.sp,
                    )
                }
                else -> {
                    // Sin URL de descarga: ofrecer volver a comprobar.
                    if (ui.updateDownloadUrl.isEmpty()) {
                        // Disabled while isCheckingUpdate is true, so repeated taps cannot start
                        // overlapping checks, and the label switches to the checking text.
                        Button(
                            onClick = { model.checkForUpdates() },
                            enabled = !ui.isCheckingUpdate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .focoInicial()
                                .resaltarFoco(AppColors.accent()),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.primary(),
                            ),
                        ) {
                            Text(
                                text = if (ui.isCheckingUpdate) "Comprobando..." else "Buscar la actualización",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    } else {
                        // Once the model sets isDownloading, the when above switches to the
                        // progress branch and this button leaves composition.
                        Button(
                            onClick = { model.downloadAndInstall(context) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .focoInicial()
                                .resaltarFoco(AppColors.accent()),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AppColors.primary(),
                            ),
                        ) {
                            // Decorative; the button text names the version.
                            Icon(
                                imageVector = Icons.Default.CloudDownload,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = "Descargar e instalar v${ui.updateVersion}",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            // Estado de error visible acá también.
            // updateMessage solo se muestra si no hay botón de descarga (caso sin URL).
            val showError = ui.downloadError.isNotEmpty() ||
                (ui.updateDownloadUrl.isEmpty() && ui.updateMessage.isNotEmpty())
            // This check is independent of the when above, so an error can appear under the
            // progress bar too. For example, if downloadError is non-empty it is always shown. If
            // downloadError is empty, the URL is empty and updateMessage is non-empty, then
            // updateMessage is shown instead.
            if (showError) {
                Spacer(Modifier.height(12.dp))
                // ifEmpty gives downloadError priority, falling back to updateMessage only when no
                // download error is set.
                Text(
                    text = ui.downloadError.ifEmpty { ui.updateMessage },
                    color = AppColors.error(),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
