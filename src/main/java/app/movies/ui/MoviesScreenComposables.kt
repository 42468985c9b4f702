/*
 * Keeps fixed pieces of movies-screen content, icons and Spanish labels, as composable lambdas
 * held in one object so callers can pass them to slot parameters. Colors come from AppColors only
 * when a lambda runs inside composition, not when the object is created.
 */
package app.movies.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import app.ui.theme.AppColors

/**
 * Each val is created once on first access to the object, so every caller shares the same lambda
 * instance.
 */
internal object MoviesScreenComposables {
    val backIconLambda: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = AppColors.iconTint())
    }
    /**
     * The LazyItemScope receiver lets it be passed straight to a lazy list item; it shows small,
     * letter-spaced, muted text.
     */
    val categoriesHeaderLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "CATEGORÍAS",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = AppColors.mutedText(),
            fontSize = 10.sp,
            letterSpacing = 1.sp
        )
    }
    val searchPlaceholderLambda: @Composable () -> Unit = {
        Text(
            text = "Buscar película...",
            color = AppColors.mutedText(),
            fontSize = 13.sp
        )
    }
    val searchIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppColors.mutedText()
        )
    }
    /**
     * The RowScope receiver fits a button's content slot, laying out the icon, a 6.dp gap and a
     * bold label in a row.
     */
    val playButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(6.dp))
        Text("REPRODUCIR", fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
