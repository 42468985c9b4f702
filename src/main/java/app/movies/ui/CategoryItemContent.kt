/*
 * Draws one row of a category list for a lazy list item, picked by index from the held categories.
 * A row is active when its categoryId matches the selected category's, and that flag sets the
 * background, the accent bar, the text color and the weight. Tapping the row passes its category
 * to the click callback, and a count shows only when categoryCounts has an entry for that id.
 */
package app.movies.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.tv.resaltarFoco
import app.ui.theme.AppColors
import com.melvenia.app.data.model.Category

class CategoryItemContent(
    private val categories: List<Category>,
    private val selectedCategory: Category?,
    private val onCategoryClick: (Category) -> Unit,
    private val categoryCounts: Map<String, Int>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside categories, so the caller must size
        // the list to categories.size.
        val category = categories[index]
        // Matching is by id, not by object equality, so a selected category from an older list
        // still highlights the row with the same id.
        val isActive = category.categoryId == selectedCategory?.categoryId
        // Background and clickable come before padding, so the highlight and the tap area cover
        // the padded space too.
        val itemModifier = Modifier.fillMaxWidth()
            .background(if (isActive) AppColors.selectedBackground() else Color.Transparent)
            .resaltarFoco(AppColors.accent(), backgroundMix = true)
            .clickable { onCategoryClick(category) }
            .padding(start = 14.dp, top = 9.dp, end = 8.dp, bottom = 9.dp)

        Row(
            itemModifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Active rows get a 3 by 14 dp accent bar plus an 8 dp gap, which shifts the name
            // right by 11 dp.
            if (isActive) {
                Box(
                    Modifier.Companion
                        .width(3.dp).height(14.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(AppColors.accent())
                )
                Spacer(Modifier.width(8.dp))
            }

            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    category.categoryName,
                    fontSize = 12.sp,
                    color = if (isActive) AppColors.textPrimary() else AppColors.textSecondary(),
                    fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // With no entry there is neither a spacer nor a count, while a count of 0 still
                // shows as "0".
                categoryCounts[category.categoryId]?.let { count ->
                    Spacer(Modifier.width(4.dp))
                    Text(count.toString(), fontSize = 9.sp,
                        color = if (isActive) AppColors.textSecondary() else AppColors.textMuted())
                }
            }
        }
    }
}
