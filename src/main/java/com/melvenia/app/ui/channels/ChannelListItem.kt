/*
 * Draws one row of a channel list inside a lazy list. It looks up the stream by index and checks
 * it against the selected stream and the set of favorite ids. It then lays out an icon, the name
 * and a favorite button. A tap on the row sends the row's stream to onStreamClick, and a tap on
 * the favorite button sends it to onFavoriteClick.
 */
package com.melvenia.app.ui.channels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melvenia.app.data.model.LiveStream
import app.ui.theme.AppColors
import app.ui.tv.resaltarFoco

/** Fila de la lista de canales (LazyColumn): marca selección y favorito. */
class ChannelListItem(
    private val channels: List<LiveStream>,
    private val selectedStream: LiveStream?,
    private val favoriteIds: Set<Int>,
    private val onStreamClick: (LiveStream) -> Unit,
    private val onFavoriteClick: (LiveStream) -> Unit
) {
    /**
     * This is an operator extension on LazyItemScope, so it can only be called from inside a lazy
     * list item block. The index must be within channels, or channels[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val stream = channels[index]
        // Selection compares streamId values, not object identity. A different LiveStream instance
        // with the same id is still marked as selected.
        val isSelected = selectedStream?.streamId == stream.streamId
        val isFav = favoriteIds.contains(stream.streamId)

        // The tint comes before padding in the modifier chain, so it fills the full row, including
        // the padded edges.
        val base = Modifier
            .fillMaxWidth()
            .background(if (isSelected) AppColors.selectedBackground() else Color.Transparent)

        // resaltarFoco is chained before clickable and padding, so whatever it adds covers the
        // whole row.
        val focusable = base.resaltarFoco()

        Row(
            modifier = focusable
                .clickable { onStreamClick(stream) }
                .padding(start = 10.dp, top = 7.dp, end = 4.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is clipped before its background is drawn, so the background follows the 4
            // dp rounded corners. ContentScale.Fit keeps the whole image inside the 30 dp box.
            AsyncImage(
                model = stream.streamIcon,
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(AppColors.imageBackground()),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the name all the space left over, which keeps the favorite button
            // pinned at the right edge. Long names wrap to two lines and then end with an
            // ellipsis.
            Text(
                text = stream.name, modifier = Modifier.weight(1f),
                color = if (isSelected) AppColors.selectedText() else AppColors.text(),
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // The favorite button has its own click handler, separate from the row's clickable.
            IconButton(
                onClick = { onFavoriteClick(stream) },
                modifier = Modifier.size(32.dp)
            ) {
                // Builds the icon content from isFav and invokes it right away as the button's
                // content.
                FavoriteIconContent(isFav)()
            }
        }
    }
}
