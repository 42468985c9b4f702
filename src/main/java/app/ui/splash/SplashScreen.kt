/*
 * Shows the startup screen that loads saved settings, restores a session if needed, loads the app
 * data and then hands control back through one of three callbacks. The single LaunchedEffect does
 * the work, writing progress, statusText and errorMsg, and the layout below reads those values to
 * draw either a progress bar or an error with a retry button. Success ends in onReady. A missing
 * saved account, a failed login or a login timeout ends in onSinSesion. A failed data load shows
 * the error, and its button calls onError.
 */
package app.ui.splash

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvenia.app.R
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.preferences.PreferencesManager

import app.ui.theme.AccentPrimary
import app.ui.theme.AccentSecondary
import app.ui.theme.BackgroundDark
import app.ui.theme.ErrorColor
import app.ui.theme.SurfaceDark
import app.ui.theme.TextPrimary
import app.ui.theme.TextSecondary

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun SplashScreen(
    onReady: () -> Unit,
    onError: () -> Unit,
    onSinSesion: () -> Unit,
) {
    val context = LocalContext.current
    // Target fraction from 0 to 1. The bar and the percent text show animatedProgress instead,
    // which reaches each new target over a 400 ms tween.
    var progress    by remember { mutableFloatStateOf(0f) }
    var statusText  by remember { mutableStateOf("Iniciando...") }
    // Any non-null value replaces the progress bar with this message and the retry button.
    var errorMsg    by remember { mutableStateOf<String?>(null) }
    val animatedProgress by animateFloatAsState(
        targetValue   = progress,
        animationSpec = tween(durationMillis = 400),
        label         = "progress"
    )

    // The Unit key runs this block once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        val pm = PreferencesManager(context)

        // Lo que hay que hacer APENAS arranca, con o sin sesion.
        runCatching { pm.loadSettingsInto(AppSettings) }

        // Restaurar la sesion sin pasar por el login, si hay una cuenta guardada.
        // Si AppRepository YA tiene una sesion viva, no se toca nada de aqui abajo.
        //
        // Si no hay ninguna (o el servidor la rechazo) mostramos el login.
        if (!AppRepository.haySesion()) {
            statusText = "Entrando..."
            progress = 0.05f

            // A missing value or a failed read both become an empty string, so cuenta is null and
            // the screen goes to the login.
            val ultimoUsername = runCatching { pm.lastUsernameFlow.first() }
                .getOrNull().orEmpty()
            // Picks the saved user whose username equals the last one used. If no saved entry
            // matches, cuenta is null, which is treated the same as having no saved account.
            val cuenta = if (ultimoUsername.isEmpty()) null
            else runCatching { pm.savedUsersFlow.first() }
                .getOrNull().orEmpty().find { it.username == ultimoUsername }

            // Sin cuenta guardada no hay nada que restaurar: al login directo.
            if (cuenta == null) {
                onSinSesion()
                return@LaunchedEffect
            }

            // Hay cuenta: restauramos la sesion UNA vez, con timeout de 45 s.
            // Un timeout acaba en el mismo login.
            val entro = withTimeoutOrNull(45_000) {
                // Only the success flag is kept. A failed result gives false, and the 45 s timeout
                // gives null.
                AppRepository.autenticar(cuenta.username, cuenta.password, cuenta.url).isSuccess
            }

            // Siempre al login si no pudimos restaurar. Si restauro, seguimos
            // con la carga de datos.
            if (entro != true) {
                // entro is a nullable Boolean, so this check sends both false (rejected) and null
                // (timed out) to onSinSesion.
                onSinSesion()
                return@LaunchedEffect
            }
        }

        // Cargo la config parental del usuario en juego.
        AppRepository.usuarioActual?.let { runCatching { pm.cargarParentalDe(it, AppSettings) } }

        // runCatching turns a thrown error into a failed result, including the
        // TimeoutCancellationException from withTimeout. The onFailure branch below handles that
        // timeout separately.
        val loadResult = runCatching {
            withTimeout(120_000) { // 2 minutos max para el splash
                // pct is used directly as a width fraction and multiplied by 100 for the label.
                // For example, 0.42 fills 42% of the track and shows "42%".
                AppRepository.loadAllData(context) { pct, msg ->
                    progress   = pct
                    statusText = msg
                }
            }
        }

        loadResult
            .onSuccess {
                progress   = 1f
                statusText = "¡Listo!"
                // This wait matches the 400 ms tween, so the bar has time to reach 100% before
                // onReady leaves the screen.
                delay(400)
                onReady()
            }
            .onFailure { e ->
                errorMsg = when (e) {
                    is kotlinx.coroutines.TimeoutCancellationException -> "El servidor tarda demasiado en responder"
                    else -> e.message ?: "Error al cargar datos"
                }
            }
    }

    // Draws three layers in order: the cropped background image, a radial scrim from 0.55 to 0.92
    // opacity of the dark background, and then the content column.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Image(
            painter            = painterResource(R.drawable.fondo_login),
            contentDescription = null,
            modifier           = Modifier.fillMaxSize(),
            contentScale       = ContentScale.Crop
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        listOf(BackgroundDark.copy(0.55f), BackgroundDark.copy(0.92f))
                    )
                )
        )

        Column(
            modifier            = Modifier.fillMaxSize().padding(48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter            = painterResource(R.drawable.logo_iptv),
                contentDescription = "Logo",
                modifier           = Modifier.size(160.dp),
                contentScale       = ContentScale.Fit
            )

            Spacer(Modifier.height(32.dp))

            // The retry button does not restart the effect above. It only calls onError, and the
            // caller decides what a retry means.
            if (errorMsg != null) {
                // ── Pantalla de error con botón de reintento ──
                Text(errorMsg!!, color = ErrorColor, fontSize = 14.sp)
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = onError) {
                    Text("Reintentar", color = AccentPrimary)
                }
            } else {
                // ── Barra de progreso real ──
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.55f)
                        .height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(SurfaceDark.copy(0.6f))
                ) {
                    // The fill takes animatedProgress as a fraction of the track, and the track is
                    // itself 55% of the column width.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(animatedProgress)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp))
                            .background(Brush.horizontalGradient(listOf(AccentPrimary, AccentSecondary)))
                    )
                }

                Spacer(Modifier.height(18.dp))
                Text(statusText, color = TextPrimary, fontSize = 13.sp)
                Spacer(Modifier.height(4.dp))
                // toInt truncates, so 0.999 shows "99%" until the value reaches exactly 1.
                Text("${(animatedProgress * 100).toInt()}%", color = TextSecondary, fontSize = 11.sp)
            }
        }
    }
}
