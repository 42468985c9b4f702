package app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.melvenia.app.data.model.EpisodeInfo
import app.ui.theme.AppColors

class EpisodeListItem(private val episodes: List<EpisodeInfo>, val onClick: Function1<EpisodeInfo, Unit>) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, i: Int) {
        val ep = episodes[i]
        // Only the first episode requests focus, so focus starts at the top.
        EpisodeRow(ep, onClick = {
            onClick(ep)
        }, focused = i == 0)
        // Every episode is followed by a divider, including the last.
        HorizontalDivider(thickness = 0.5.dp, color = AppColors.divider().copy(alpha = 0.4f))
    }
}
