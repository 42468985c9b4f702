/*
 * Holds ready-made composable slot lambdas for the channels screen's icons, labels, search hint
 * and retry button content. They are properties of one internal object, so each lambda is built
 * once and the same instance is passed on every recomposition. Theme colors come from AppColors
 * calls inside the lambda bodies, so they are read each time the lambda runs in composition, not
 * when the object is created.
 */
package com.melvenia.app.ui.channels

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors

/**
 * Lambdas estables a nivel de archivo para evitar recomposiciones.
 * Cada @Composable lambda se crea una vez y se reutiliza en cada recomposición.
 */
internal object ChannelsScreenSingletons {

    val arrowBackIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás", tint = AppColors.textPrimary())
    }

    /**
     * The LazyItemScope receiver lets this lambda be passed straight as the content of a lazy list
     * item, for example item(content = categoryHeaderLambda).
     */
    val categoryHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            "CATEGORÍAS",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = AppColors.textMuted(), fontSize = 10.sp, letterSpacing = 1.sp
        )
    }

    val refreshIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = "Actualizar P2P", modifier = Modifier.size(14.dp), tint = AppColors.accent())
    }

    val searchPlaceholderLambda: @Composable () -> Unit = {
        Text("Buscar...", color = AppColors.textMuted(), fontSize = 13.sp)
    }

    /**
     * A null contentDescription makes accessibility services skip this icon.
     */
    val searchIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null, modifier = Modifier.size(16.dp), tint = AppColors.textMuted())
    }

    /**
     * A fixed white tint at 0.9 alpha is used instead of an AppColors value, so this icon's color
     * does not follow the theme.
     */
    val fullscreenIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Fullscreen, contentDescription = "Pantalla completa", modifier = Modifier.size(22.dp), tint = Color.White.copy(alpha = 0.9f))
    }

    /**
     * The RowScope receiver matches a Button content slot. The 6 dp Spacer keeps the 15 dp icon
     * apart from the label.
     */
    val retryButtonContentLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(15.dp))
        Spacer(Modifier.width(6.dp))
        Text("Reintentar ahora", fontSize = 12.sp)
    }
}
