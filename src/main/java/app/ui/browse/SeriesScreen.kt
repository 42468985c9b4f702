/*
 * Renders the series browser: a top bar, a fixed category column on the left and, on the right,
 * either a searchable five-column poster grid or a detail panel with cover, favorite toggle,
 * season buttons and episode list. All data comes from the view model's state flow, collected once
 * in SeriesScreen and handed down as plain values; every user action goes back up as a call on the
 * model, and none of the composables here remember state of their own. The view is chosen from
 * that state in a fixed order: a non-empty playUrl replaces the whole screen with the fullscreen
 * player, otherwise a selected series swaps the grid for the detail panel. System back stops
 * playback first, then clears the selection, while the top-bar arrow clears the selection or, with
 * none, calls onBack.
 */
package app.ui.browse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.EpisodeInfo
import com.melvenia.app.data.model.SeriesItem
import com.melvenia.app.ui.series.SeriesViewModel
import app.ui.common.FullscreenPlayer
import app.ui.tv.focoInicial
import app.ui.tv.resaltarFoco
import app.ui.tv.buscadorNavegable
import app.ui.theme.AppColors

/**
 * Pantalla de series: lista, búsqueda, temporadas/episodios y reproducción.
 * El reproductor es pantalla completa ([FullscreenPlayer]).
 */
@Composable
fun SeriesScreen(onBack: () -> Unit, model: SeriesViewModel = viewModel()) {
    // Collecting with the lifecycle means each new state emitted by the model recomposes this
    // function, so every branch below is re-decided on each change.
    val state by model.state.collectAsStateWithLifecycle()

    // Reproducción en pantalla completa, sustituye todo lo demás.
    if (state.playUrl.isNotEmpty()) {
        // This handler exists only while playing, so back stops playback instead of leaving the
        // screen; because of the return below, the detail handler is not registered at the same
        // time.
        BackHandler { model.stopPlaying() }
        // Both system back and the player's own close callback end in stopPlaying, which is
        // expected to clear playUrl and bring the browse layout back on the next recomposition.
        FullscreenPlayer(state.playUrl, AppSettings.playerRendererSeries) { model.stopPlaying() }
        return
    }
    // Detalle abierto: atrás cierra el detalle
    if (state.selectedSeries != null) BackHandler { model.clearSelection() }

    // The browse layout is a column with the top bar on top and, below it, a row that takes the
    // rest of the height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background)
    ) {
        // ── TopBar ──────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppColors.panel)
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Mirrors the system back rule: with a series open the arrow clears the selection,
            // otherwise it calls onBack and leaves the screen.
            IconButton(
                onClick = if (state.selectedSeries != null) model::clearSelection else onBack,
            ) {
                // The icon has no content description, so accessibility services get no label for
                // the button.
                Icon(Icons.Default.ArrowBack, contentDescription = null)
            }
            // The title follows the selection: the series name while the detail is open, the
            // literal "Series" otherwise; weight 1f lets a long name truncate with an ellipsis
            // instead of pushing the row.
            Text(
                text = state.selectedSeries?.name ?: "Series",
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = AppColors.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // Left side is a fixed 180dp category column, then a 1dp divider, then the right side with
        // weight 1f taking all remaining width.
        Row(modifier = Modifier.fillMaxSize()) {
            // ── Columna izquierda: categorías ─────────────────────────────────
            SeriesCategoriesColumn(
                categories = state.categories,
                selected = state.selectedCategory,
                onSelect = { model.selectCategory(it) },
                categoryCounts = state.categoryCounts,
                modifier = Modifier
                    .width(180.dp)
                    .fillMaxHeight()
                    .background(AppColors.panel)
            )

            // Divider vertical
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(AppColors.divider)
            )

            // ── Columna derecha: panel de detalle o cuadrícula ─────────────────────────
            val selectedItem = state.selectedSeries
            // Copying selectedSeries into a local lets the compiler treat it as non-null inside
            // this branch, and the toggle lambda below captures that same item.
            if (selectedItem != null) {
                // Favorite status is derived here from seriesId membership in favoriteIds, so the
                // panel redraws the heart as soon as the model updates that set.
                SeriesDetailPanel(
                    state = state,
                    favorite = selectedItem.seriesId in state.favoriteIds,
                    onSelectSeason = { model.selectSeason(it) },
                    onPlayEpisode = { model.playEpisode(it) },
                    onToggleFavorite = { model.toggleFavorite(selectedItem) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            } else {
                // ── Cuadrícula (sin detalle seleccionado) ──────────────────────
                SeriesGrid(
                    series = state.series,
                    favoriteIds = state.favoriteIds,
                    query = state.searchQuery,
                    onSearchChange = { model.onSearchChange(it) },
                    onSelect = { model.selectSeries(it) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

// ── columna categorías ──────────────────────────────────────────────────────────
@Composable
private fun SeriesCategoriesColumn(
    categories: List<Category>,
    selected: Category?,
    onSelect: (Category) -> Unit,
    categoryCounts: Map<String, Int> = emptyMap(),
    modifier: Modifier = Modifier
) {
    // A header item comes first, followed by one row per category in the order the state lists
    // them.
    LazyColumn(modifier = modifier) {
        // ── Título SERIES ──
        item {
            Text(
                text = "SERIES",
                color = AppColors.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)
            )
        }

        items(categories) { category ->
            val isSelected = category.categoryId == selected?.categoryId
            // The count is looked up by categoryId and is null for any category missing from
            // categoryCounts, which defaults to an empty map.
            val count = categoryCounts[category.categoryId]
            // The selected row fades from primary at 20% alpha on the left to transparent on the
            // right; unselected rows use a fully transparent gradient so both cases pass the same
            // Brush type to background.
            val bg = if (isSelected) {
                Brush.horizontalGradient(listOf(AppColors.primary.copy(alpha = 0.2f), Color.Transparent))
            } else {
                Brush.horizontalGradient(listOf(Color.Transparent, Color.Transparent))
            }

            // Padding comes after clickable, so the touch area covers the padded region and the
            // whole row width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bg)
                    .clickable { onSelect(category) }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selected rows switch both colour and weight: primary and bold instead of the
                // normal text colour and semi-bold.
                val textColor = if (isSelected) AppColors.primary else AppColors.text
                // Weight 1f keeps the count badge at the row's end; long names wrap to two lines
                // and then end in an ellipsis.
                Text(
                    text = category.categoryName,
                    color = textColor,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The badge appears only for positive counts: a count of 12 shows "12", while 0 or
                // a missing entry shows nothing.
                if (count != null && count > 0) {
                    Spacer(Modifier.width(4.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(AppColors.panel),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = count.toString(),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            color = AppColors.muted,
                            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }
    }
}

// ── panel de detalle ────────────────────────────────────────────────────────
@Composable
private fun SeriesDetailPanel(
    state: SelectionState,
    favorite: Boolean,
    onSelectSeason: (Int) -> Unit,
    onPlayEpisode: (EpisodeInfo) -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returns without drawing anything when no series is selected; the caller already checks this,
    // so here it mainly gives a non-null item.
    val item = state.selectedSeries ?: return

    // Left is a fixed 240dp info column that does not scroll, then a divider, then the seasons and
    // episodes area, which is the only part that scrolls.
    Row(modifier = modifier) {
        // Izquierda: poster + info (fijo, no se mueve)
        Column(
            modifier = Modifier
                .width(240.dp)
                .fillMaxHeight()
                .background(AppColors.panel)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The cover fills the column width at a 0.72 ratio and is cropped to fit: 240dp minus
            // 32dp of padding gives 208dp wide and about 289dp tall.
            AsyncImage(
                model = item.cover,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.72f)
                    .clip(RoundedCornerShape(12.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = item.name,
                color = AppColors.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The release date line and its spacer are skipped entirely when the value is null or
            // empty.
            if (!item.releaseDate.isNullOrEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = item.releaseDate,
                    color = AppColors.muted,
                    fontSize = 11.sp
                )
            }
            // The rating badge is hidden for null, empty or the exact string "0"; any other text,
            // such as "0.0", is shown as it is.
            if (!item.rating.isNullOrEmpty() && item.rating != "0") {
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(AppColors.badge.copy(alpha = 0.2f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = item.rating,
                        color = AppColors.badge,
                        fontSize = 11.sp
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Border colour and content colour both switch on favorite; zero content padding keeps
            // the icon and label inside the 36dp height.
            OutlinedButton(
                onClick = onToggleFavorite,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(
                    1.dp,
                    if (favorite) AppColors.favorite else AppColors.divider
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (favorite) AppColors.favorite else AppColors.outlineText
                ),
                contentPadding = PaddingValues(0.dp)
            ) {
                // The filled heart marks a favorite and the outlined heart marks a series that is
                // not one.
                Icon(
                    if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp)
                )
                Spacer(Modifier.width(4.dp))
                // The label text changes with the favorite state, one string for each state.
                Text(
                    if (favorite) "Favorita" else "Favorito",
                    fontSize = 12.sp
                )
            }
        }

        // Divider
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(AppColors.divider)
        )

        // Derecha: temporadas + episodios (solo esto hace scroll)
        Column(modifier = Modifier
            .weight(1f)
            .fillMaxHeight()) {
            // While loading, a centred spinner replaces both the season bar and the episode list.
            if (state.isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = AppColors.primary
                    )
                }
            } else {
                // Barra de temporadas
                if (state.seasons.isNotEmpty()) {
                    // The season bar, and the divider after it, is drawn only when there are
                    // seasons; it scrolls sideways for long lists.
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(AppColors.panel)
                            .padding(horizontal = 8.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // One button per season number, each passing its number to onSelectSeason;
                        // all buttons share one style, so nothing marks the current season.
                        items(state.seasons) { season ->
                            OutlinedButton(onClick = { onSelectSeason(season) }) {
                                Text("Temporada $season", fontSize = 12.sp)
                            }
                        }
                    }
                    HorizontalDivider(color = AppColors.divider)
                }

                // Lista de episodios
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Every episode row is built with focused = false, so none of them asks for
                    // initial focus here.
                    items(state.episodes) { ep ->
                        EpisodeRow(episode = ep, onClick = { onPlayEpisode(ep) }, focused = false)
                    }
                    // The hint shows whenever the episode list is empty, including when there are
                    // no seasons and the season bar is hidden.
                    if (state.episodes.isEmpty()) {
                        item {
                            Text(
                                "Selecciona una temporada",
                                color = AppColors.muted,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── cuadrícula ───────────────────────────────────────────────────────────────
@Composable
private fun SeriesGrid(
    series: List<SeriesItem>,
    favoriteIds: Set<Int>,
    query: String,
    onSearchChange: (String) -> Unit,
    onSelect: (SeriesItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The search field is controlled: it shows query from state and forwards each edit to
    // onSearchChange, so its text changes only after the model updates searchQuery.
    Column(modifier = modifier) {
        // Búsqueda
        OutlinedTextField(
            value = query,
            onValueChange = onSearchChange,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .buscadorNavegable(),
            placeholder = { Text("Buscar…", fontSize = 13.sp) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            textStyle = LocalTextStyle.current.copy(color = AppColors.text, fontSize = 13.sp),
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = AppColors.text,
                unfocusedTextColor = AppColors.text,
                focusedContainerColor = AppColors.card,
                unfocusedContainerColor = AppColors.card,
                cursorColor = AppColors.primary,
                focusedBorderColor = AppColors.primary,
                unfocusedBorderColor = AppColors.divider
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
        )

        // The grid always uses five columns whatever the width; each cell is the width minus 12dp
        // of side padding and 32dp of gaps, divided by five.
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 6.dp),
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each card's favorite flag is a lookup of its seriesId in favoriteIds, and a tap
            // hands the whole item to onSelect.
            items(series) { item ->
                SeriesCard(
                    item = item,
                    favorite = item.seriesId in favoriteIds,
                    onClick = { onSelect(item) },
                    focused = false
                )
            }
        }
    }
}

// ── tarjeta serie ────────────────────────────────────────────────────────────
@Composable
private fun SeriesCard(item: SeriesItem, favorite: Boolean, onClick: () -> Unit, focused: Boolean = false) {
    // The same radius feeds both the clip and resaltarFoco so their shapes line up.
    val cornerRadius: Dp = 10.dp
    // Clip runs before background so the card fill is rounded; focoInicial is chained only when
    // focused is true, and the single call in this file passes false.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.68f)
            .clip(RoundedCornerShape(cornerRadius))
            .background(AppColors.card)
            .resaltarFoco(AppColors.primary, RoundedCornerShape(cornerRadius), 3.dp)
            .then(if (focused) Modifier.focoInicial() else Modifier)
            .clickable(onClick = onClick)
    ) {
        // The cover is cropped to fill the card; a vertical gradient drawn above it stays
        // transparent down to 60% of the height and darkens to the background colour at 85% alpha
        // at the bottom, behind the name.
        AsyncImage(
            model = item.cover,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )

        // Overlay inferior
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.6f to Color.Transparent,
                        1f to AppColors.background.copy(alpha = 0.85f)
                    )
                )
        )

        // The heart in the top-right corner appears only for favorites, and since it is drawn
        // after the overlay it sits above the gradient.
        if (favorite) {
            Icon(
                Icons.Default.Favorite,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(14.dp),
                tint = AppColors.favorite
            )
        }

        // The name sits at the bottom left over the darkest part of the gradient, limited to two
        // lines.
        Text(
            text = item.name,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(6.dp),
            color = AppColors.text,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// ── fila episodio ────────────────────────────────────────────────────────────
@Composable
internal fun EpisodeRow(episode: EpisodeInfo, onClick: () -> Unit, focused: Boolean = false) {
    // The elvis covers the whole chain, so a missing info object or a missing duration both give
    // 0, which hides the duration line below.
    val durationSecs = episode.info?.durationSecs ?: 0
    // resaltarFoco is applied before clickable and padding, and focoInicial is chained only when
    // the caller passes focused = true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .resaltarFoco(AppColors.primary, backgroundMix = true)
            .then(if (focused) Modifier.focoInicial() else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A 36dp rounded square holds the episode number.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(AppColors.card),
            contentAlignment = Alignment.Center
        ) {
            // The episode number is shown as text exactly as the model holds it.
            Text(
                text = "${episode.episodeNum}",
                color = AppColors.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The spacer gives a fixed 10dp gap between the number square and the text column.
        Spacer(Modifier.width(10.dp))
        // Weight 1f lets the text column take all the space left between the number square and the
        // play icon.
        Column(modifier = Modifier.weight(1f)) {
            // The title stays on one line and ends in an ellipsis when it is too long.
            Text(
                text = episode.displayTitle,
                color = AppColors.text,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Minutes come from integer division with the remainder dropped: 2759 seconds shows
            // "45 min", and 59 seconds or less shows "0 min".
            if (durationSecs > 0) {
                Text(
                    text = "${durationSecs / 60} min",
                    color = AppColors.muted,
                    fontSize = 11.sp
                )
            }
        }
        // The play icon is decorative; the tap is handled by the clickable on the whole row.
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = AppColors.primary
        )
    }
}
