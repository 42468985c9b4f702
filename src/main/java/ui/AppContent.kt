/*
 * Composes the app's root: the theme wraps a full-size surface painted with the theme background,
 * and the navigation fills that surface.
 */
package ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.navigation.AppNavigation
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

/** Contenido raíz de MainActivity: el tema oscuro de la app y la navegación. */
object AppContent {
    @Composable
    fun ScreenContent() {
        AppTheme {
            Surface(modifier = Modifier.fillMaxSize(), color = AppColors.background()) {
                AppNavigation()
            }
        }
    }
}
