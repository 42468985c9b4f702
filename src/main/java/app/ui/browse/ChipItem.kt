/*
 * Renders one season filter chip for each index of a lazy row. Whether the chip is selected is
 * read from state.selectedSeason, and a tap passes the season number to onClick.
 */
package app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors

class ChipItem(private val seasons: List<Int>, private val state: SelectionState, val onClick: (Int) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The chip never changes state itself; it only reports the tap, so the selection moves
        // only if the caller updates selectedSeason.
        val season = seasons[index]
        // A chip is selected when its value equals state.selectedSeason. The label prefixes the
        // value, so 3 shows as "T3".
        FilterChip(
            selected = season == state.selectedSeason,
            onClick = { onClick(season) },
            label = { Text("T$season", fontSize = 11.sp) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = AppColors.focus().copy(alpha = 0.20f),
                selectedLabelColor = AppColors.focus()
            )
        )
    }
}
