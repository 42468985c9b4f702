/*
 * Supplies ready-made composable lambdas for the login form: two field labels, two placeholders
 * and two icons. Every text renders at 13 sp, placeholders take AppColors.placeholderColor(), and
 * the icons are tinted with the accent or danger color. Because these are values rather than
 * functions, they can be passed straight into slot parameters.
 */
package app.ui.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors

object LoginComposables {
    val usernameLabel: @Composable () -> Unit = {
        Text("Usuario", fontSize = 13.sp)
    }
    val usernamePlaceholder: @Composable () -> Unit = {
        Text("tu_usuario", color = AppColors.placeholderColor(), fontSize = 13.sp)
    }
    val passwordLabel: @Composable () -> Unit = {
        Text("Contraseña", fontSize = 13.sp)
    }
    /**
     * The placeholder is a fixed string of bullet characters, not a masked copy of any typed
     * value.
     */
    val passwordPlaceholder: @Composable () -> Unit = {
        Text("••••••••", color = AppColors.placeholderColor(), fontSize = 13.sp)
    }
    val useIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PlayArrow, contentDescription = "Usar", tint = AppColors.accentColor())
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Eliminar", tint = AppColors.dangerColor())
    }
}
