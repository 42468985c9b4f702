/*
 * Draws one row of a lazy category list, taking the category at the given index from the
 * constructor's list. The row is treated as selected when its categoryId matches that of the
 * selected category. That flag alone switches the background, the accent bar, the text color and
 * the font weight. Tapping anywhere on the row hands its category to onClick. A count, looked up
 * in counts by categoryId, follows the name only when a value exists.
 */
package app.ui.browse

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
import com.melvenia.app.data.model.Category
import app.ui.theme.AppColors
import app.ui.tv.resaltarFoco

class CategoryListItem(private val categories: List<Category>, val selected: Category?, val onClick: (Category) -> Unit, private val counts: Map<String, Int>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val cat = categories[index]
        // If selected is null, the safe call gives null, so the comparison is made against null.
        val isSelected = cat.categoryId == selected?.categoryId
        // The selection background comes before resaltarFoco in the chain, so that modifier is
        // applied over it.
        val focusable = Modifier
                .fillMaxWidth()
                .background(if (isSelected) AppColors.selectedRow() else Color.Transparent)
                .resaltarFoco(
            AppColors.focus(),
            backgroundMix = true
        )
        // clickable sits before padding, so the padding area also responds to taps.
        Row(
            modifier = focusable.clickable { onClick(cat) }
                .padding(start = 14.dp, end = 8.dp, top = 9.dp, bottom = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Barra de acento sobre la categoría seleccionada.
            if (isSelected) {
                Box(
                    Modifier.width(3.dp).height(14.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(AppColors.focus())
                )
                Spacer(Modifier.width(8.dp))
            }
            // Both weights let the name fill the free width and ellipsize on one line, while the
            // count keeps its natural size.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = cat.categoryName,
                    color = if (isSelected) AppColors.selectedText() else AppColors.text(),
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A missing key hides both the spacer and the count; a count of 0 still shows as
                // "0".
                val count = counts[cat.categoryId]
                if (count != null) {
                    Spacer(Modifier.width(4.dp))
                    Text(
                        text = "$count",
                        color = if (isSelected) AppColors.text() else AppColors.secondaryText(),
                        fontSize = 9.sp
                    )
                }
            }
        }
    }
}
