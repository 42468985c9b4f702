/*
 * Shows a stream's favorite toggle icon, filled and in the favorite accent when isFavorite is
 * true, or outlined and muted when it is false. The content description names the action a tap
 * would take, removing or adding the favorite, rather than the current state.
 */
package com.melvenia.app.ui.channels

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.theme.AppColors

internal class FavoriteIconContent(
    private val isFavorite: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    Icon(
        imageVector =
            if (isFavorite) {
                Icons.Default.Favorite
            } else {
                Icons.Default.FavoriteBorder
            },
        contentDescription = if (isFavorite) "Quitar favorito" else "Agregar favorito",
        modifier = Modifier.size(16.dp),
        tint = if (isFavorite) AppColors.favoriteAccent() else AppColors.textMuted()
    )
    }
}
