/*
 * Draws one row of a lazy category list as a composable lambda that takes the item scope and an
 * index into categories. Comparing ids against the selection and the three special categories
 * decides the row's accent colour, text colour and weight, and whether the selection bar appears.
 * A click passes the row's category to onClick through a remembered CategoryClickAction. Channel
 * counts are looked up in counts by category id. The P2P row instead shows a spinner while
 * isLoading, or peerCount and a retry button wired to onRetry.
 */
package com.melvenia.app.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.FAVORITES_CATEGORY
import com.melvenia.app.data.model.P2P_CATEGORY
import com.melvenia.app.data.model.RECENT_CATEGORY
import app.ui.tv.resaltarFoco
import app.ui.theme.AppColors

/**
 * Tile de categoría de la lista lateral: marca la seleccionada, colorea las categorías especiales
 * (P2P, favoritos, recientes) y muestra el contador de canales o, en P2P, la carga y el reintento.
 */
class CategoryItemContent(
    private val categories: List<Category>,
    private val selected: Category?,
    private val onClick: (Category) -> Unit,
    private val isLoading: Boolean,
    private val peerCount: Int,
    private val onRetry: () -> Unit,
    private val counts: Map<String, Int>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, position: Int) {
    // position must be a valid index into categories, or the list access throws.
    val category = categories[position]
    // With no selection, selected?.categoryId is null, so no row is marked as selected.
    val isSelected = category.categoryId == selected?.categoryId
    val isP2P = category.categoryId == P2P_CATEGORY.categoryId
    // Special categories are recognised only by their ids.
    val isFavorites = category.categoryId == FAVORITES_CATEGORY.categoryId
    val isRecent = category.categoryId == RECENT_CATEGORY.categoryId
    // The branches are checked in order, so P2P wins if an id ever matched more than one special
    // category; ordinary categories get the generic accent.
    val itemColor = when {
        isP2P -> AppColors.p2pAccent()
        isFavorites -> AppColors.favoriteAccent()
        isRecent -> AppColors.recentAccent()
        else -> AppColors.categoryAccent()
    }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(if (isSelected) AppColors.selectedBackground() else Color.Transparent)
                .resaltarFoco(color = itemColor, backgroundMix = true)
                .clickable(onClick = remember(onClick, category) { CategoryClickAction(onClick, category) })
                .padding(start = 14.dp, top = 9.dp, end = 4.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the selected row gets a 3 by 16 dp bar in its accent colour, then an 8 dp gap
        // before the name.
        if (isSelected) {
            Box(
                modifier =
                    Modifier
                        .width(3.dp)
                        .height(16.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(itemColor)
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // weight(1f) gives this inner row the width left after the bar and any trailing P2P
        // controls, so a long name is cut with an ellipsis instead of pushing those controls out.
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // Special categories keep their accent in the text, at 70 percent alpha when not
            // selected; for example, unselected favorites get favoriteAccent with alpha 0.7, while
            // ordinary rows switch between primary and secondary text.
            val itemTextColor = when {
                isFavorites && isSelected -> AppColors.favoriteAccent()
                isFavorites -> AppColors.favoriteAccent().copy(alpha = 0.7f)
                isRecent && isSelected -> AppColors.recentAccent()
                isRecent -> AppColors.recentAccent().copy(alpha = 0.7f)
                isP2P && isSelected -> AppColors.p2pAccent()
                isP2P -> AppColors.p2pAccent().copy(alpha = 0.7f)
                isSelected -> AppColors.textPrimary()
                else -> AppColors.textSecondary()
            }
            Text(
                text = category.categoryName,
                color = itemTextColor,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f)
            )
            // A count is shown only when the map has an entry for this id and the row is not P2P;
            // a missing entry shows nothing, while a stored 0 still prints "0".
            counts[category.categoryId]?.takeIf { !isP2P }?.let { count ->
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = count.toString(),
                    color = if (isSelected) AppColors.textSecondary() else AppColors.textMuted(),
                    fontSize = 9.sp
                )
            }
        }
        if (isP2P) {
            // While loading, the spinner replaces both the peer count and the retry button.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = AppColors.p2pAccent(),
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(4.dp))
            } else {
                // Only a positive peer count is shown; 0 or a negative value hides it.
                if (peerCount > 0) {
                    Text(
                        text = peerCount.toString(),
                        color = AppColors.p2pAccent(),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The retry button appears whenever P2P is not loading, even when there are no
                // peers.
                IconButton(onClick = onRetry, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.Refresh, "Reintentar", tint = AppColors.p2pAccent(), modifier = Modifier.size(16.dp))
                }
            }
        }
    }
    }
}
