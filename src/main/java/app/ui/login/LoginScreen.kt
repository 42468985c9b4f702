/*
 * Draws the sign-in form over a cropped background image and a radial dimming layer, taking
 * everything it shows from the login view model: the form state (username, password, isLoading,
 * error) and the list of saved accounts. Typing goes to the model's change handlers. The button,
 * the keyboard Done action and a tap on a saved account all call the model's login methods with
 * onLoginExitoso; the screen never calls that callback itself. While isLoading is true, every
 * field, the button, each saved-account row and each delete button is disabled, so no second
 * request can be started from here until the first one ends.
 */
package app.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.theme.AppColors
import app.ui.tv.campoNavegable
import app.ui.tv.focoInicial
import app.ui.tv.resaltarFoco
import com.melvenia.app.R
import com.melvenia.app.ui.login.LoginViewModel

// ╔═══════════════════════════════════════════════════════════════════╗
// ║ LOGIN — Usuario, contraseña y cuentas guardadas                   ║
// ╚═══════════════════════════════════════════════════════════════════╝
@Composable
fun LoginScreen(
    onLoginExitoso: () -> Unit,
    model: LoginViewModel = viewModel()
) {
    // collectAsStateWithLifecycle pauses collection while the screen is below STARTED and resumes
    // it afterwards; each new state value recomposes the fields, the error line and the button
    // content.
    val state by model.state.collectAsStateWithLifecycle()
    // Saved accounts come from a separate flow, so the list can change without touching the form;
    // an empty list hides the whole section.
    val savedUsers by model.savedUsers.collectAsStateWithLifecycle()

    // One color set is shared by both fields so username and password look identical: focused
    // parts use the accent, while the unfocused border and label use the outline and secondary
    // text.
    val campoColores = OutlinedTextFieldDefaults.colors(
        focusedTextColor        = AppColors.textPrimary(),
        unfocusedTextColor      = AppColors.textPrimary(),
        focusedContainerColor   = AppColors.surface(),
        unfocusedContainerColor = AppColors.surface(),
        cursorColor             = AppColors.accent(),
        focusedBorderColor      = AppColors.accent(),
        unfocusedBorderColor    = AppColors.outline(),
        focusedLabelColor       = AppColors.accent(),
        unfocusedLabelColor     = AppColors.textSecondary(),
    )

    // Layers stack from bottom to top: base color, background image, dimming gradient and finally
    // the centered form.
    Box(modifier = Modifier.fillMaxSize().background(AppColors.background())) {
        Image(
            painter            = painterResource(R.drawable.fondo_login),
            contentDescription = null,
            modifier           = Modifier.fillMaxSize(),
            contentScale       = ContentScale.Crop
        )
        // The radial gradient runs from the background color at 55% opacity in the center to 92%
        // at the edges, so the image shows most behind the form and fades toward the borders.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.radialGradient(listOf(AppColors.background().copy(0.55f), AppColors.background().copy(0.92f))))
        )

        // The column has a fixed 360 dp width and is centered; the vertical scroll keeps the
        // button and the saved accounts reachable when the available height is smaller than the
        // column, for example with the on-screen keyboard open.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .width(360.dp)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter            = painterResource(R.drawable.logo_iptv),
                contentDescription = "Logo",
                modifier           = Modifier.size(110.dp),
                contentScale       = ContentScale.Fit
            )
            Spacer(Modifier.height(20.dp))

            // ImeAction.Next with no keyboardActions keeps the default behaviour, which moves
            // focus to the next field, the password.
            OutlinedTextField(
                value           = state.username,
                onValueChange   = model::onUsernameChange,
                label           = LoginComposables.usernameLabel,
                placeholder     = LoginComposables.usernamePlaceholder,
                singleLine      = true,
                enabled         = !state.isLoading,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                colors          = campoColores,
                modifier        = Modifier.fillMaxWidth().campoNavegable().focoInicial()
            )
            Spacer(Modifier.height(10.dp))
            // Characters are masked only on screen; state.password holds the real text. Done on
            // the keyboard calls the same login as the button, so both paths behave alike.
            OutlinedTextField(
                value                = state.password,
                onValueChange        = model::onPasswordChange,
                label                = LoginComposables.passwordLabel,
                placeholder          = LoginComposables.passwordPlaceholder,
                singleLine           = true,
                enabled              = !state.isLoading,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions      = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                keyboardActions      = KeyboardActions(onDone = { model.login(onLoginExitoso) }),
                colors               = campoColores,
                modifier             = Modifier.fillMaxWidth().campoNavegable()
            )

            // Mensaje de error del ViewModel (null = sin error).
            state.error?.let { error ->
                Spacer(Modifier.height(10.dp))
                // The spacer sits inside the let block, so the extra 10 dp gap appears only
                // together with the message.
                Text(error, color = AppColors.error(), fontSize = 13.sp)
            }

            Spacer(Modifier.height(16.dp))
            // Disabled while loading, so repeated presses cannot start parallel logins; the 46 dp
            // height stays fixed whether the button shows the label or the spinner.
            Button(
                onClick  = { model.login(onLoginExitoso) },
                enabled  = !state.isLoading,
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = AppColors.primary()),
                modifier = Modifier.fillMaxWidth().height(46.dp).resaltarFoco(AppColors.textPrimary())
            ) {
                if (state.isLoading) {
                    // A 20 dp spinner with a 2 dp stroke fits inside the fixed button height.
                    CircularProgressIndicator(color = AppColors.textPrimary(), strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                } else {
                    Text("Ingresar", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // ── Cuentas guardadas: un toque entra con ella, el otro botón la borra ──
            if (savedUsers.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                Text(
                    "Cuentas guardadas",
                    color    = AppColors.textMuted(),
                    fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                // One row per saved account, in list order. The clickable comes after clip and
                // background but before the start padding, so the whole rounded area, including
                // the 12 dp start padding, is the tap target; the 3 dp vertical padding applied
                // before the clip stays outside it.
                savedUsers.forEach { user ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(AppColors.surface().copy(alpha = 0.85f))
                            .resaltarFoco(backgroundMix = true)
                            .clickable(enabled = !state.isLoading) { model.loginWithSaved(user, onLoginExitoso) }
                            .padding(start = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        LoginComposables.useIcon()
                        // weight(1f) gives the name all the remaining width and pushes the delete
                        // button to the end of the row.
                        Text(
                            user.username,
                            color    = AppColors.textPrimary(),
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // The delete button handles its own click, so deleting a saved account
                        // does not also trigger the row's login; it too is disabled while a login
                        // is in progress.
                        IconButton(
                            onClick  = { model.deleteSavedUser(user) },
                            enabled  = !state.isLoading,
                            modifier = Modifier.resaltarFoco(AppColors.error())
                        ) {
                            LoginComposables.deleteIcon()
                        }
                    }
                }
            }
        }
    }
}
