package app.ui.browse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.ui.theme.AppColors

class ChipItem(private val values: List<Int>, private val state: SelectionState, val onClick: Function1<Int, Unit>) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, i: Int) {
        val v = values[i]
        // A chip is selected when its value equals state.selectedSeason. The label prefixes the
        // value, so 3 shows as "T3".
        FilterChip(
            selected = v == state.selectedSeason,
            onClick = { onClick(v) },
            label = { Text("T$v", fontSize = 11.sp) },
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = AppColors.focus().copy(alpha = 0.20f),
                selectedLabelColor = AppColors.focus()
            )
        )
    }
}
