/*
 * Draws one episode row followed by a thin translucent divider, forwarding the tapped episode to
 * onClick.
 */
package app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.melvenia.app.data.model.EpisodeInfo
import app.ui.theme.AppColors

class EpisodeListItem(private val episodes: List<EpisodeInfo>, val onClick: (EpisodeInfo) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = episodes[index]
        // Only the item at index 0 gets focused = true.
        EpisodeRow(ep, onClick = {
            onClick(ep)
        }, focused = index == 0)
        HorizontalDivider(thickness = 0.5.dp, color = AppColors.divider().copy(alpha = 0.4f))
    }
}
