/*
 * Renders a movie browser driven by the state of MoviesViewModel: a category list on the left and,
 * on the right, either a searchable five-column poster grid or a detail panel for the selected
 * movie. MoviesScreen reads the state flow and picks one of three views in priority order: the
 * fullscreen player when playingUrl is non-empty, the detail panel when selectedMovie is set, and
 * the grid otherwise. Every user action goes back through a model method reference or lambda, and
 * the screen then redraws from the new state. The helper composables hold no state of their own,
 * apart from the scroll position of the detail panel.
 */
package app.movies.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.ui.common.FullscreenPlayer
import app.ui.theme.AppColors
import app.ui.tv.buscadorNavegable
import app.ui.tv.focoInicial
import app.ui.tv.resaltarFoco
import coil.compose.AsyncImage
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.VodStream
import com.melvenia.app.ui.movies.MoviesViewModel

/**
 * Entry composable for the screen. It only reads state and forwards events, so what a click or a
 * back press does depends on the model methods it calls. Back presses are handled in layers: while
 * playing, back stops playback; while a movie is selected, back clears the selection.
 */
@Composable
fun MoviesScreen(
    onBack: () -> Unit,
    model: MoviesViewModel = viewModel()
) {
    // The state is collected with lifecycle awareness, so collection pauses while the lifecycle is
    // below STARTED. Each state.value read below sees the latest snapshot.
    val state = model.state.collectAsStateWithLifecycle()

    // The player replaces the whole screen. The early return means no header, category list or
    // grid is composed while playingUrl is non-empty.
    if (state.value.playingUrl.isNotEmpty()) {
        // Back and the player's onClose both go to stopPlaying. This handler exists only while
        // this branch is composed.
        BackHandler { model.stopPlaying() }
        FullscreenPlayer(
            url           = state.value.playingUrl,
            decoder       = AppSettings.playerRendererMovies,
            onClose       = model::stopPlaying
        )
        // Without this return, the normal layout would also be composed alongside the player.
        return
    }

    // Flecha atrás = volver a la lista de películas (si hay una seleccionada),
    // sin pop de navegación.
    if (state.value.selectedMovie != null) {
        // Because the handler is composed only while a selection exists, it leaves composition as
        // soon as the selection is cleared. After that, back falls through to whichever handler is
        // registered below it.
        BackHandler { model.clearSelection() }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(AppColors.surfaceVariant).padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The header arrow mirrors the BackHandler logic. With a movie open it clears the
            // selection and stays on this screen; otherwise it calls onBack.
            IconButton(onClick = if (state.value.selectedMovie != null) model::clearSelection else onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Volver", tint = AppColors.textPrimary)
            }
            // Shows the selected movie's name, or the fixed title when nothing is selected.
            // weight(1f) gives the title the remaining width so long names end in an ellipsis
            // instead of pushing the row.
            Text(
                text       = state.value.selectedMovie?.name ?: "Películas",
                color      = AppColors.textPrimary,
                fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
                overflow   = TextOverflow.Ellipsis, maxLines = 1,
                modifier   = Modifier.weight(1f).padding(horizontal = 8.dp)
            )
        }

        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The category column is a fixed 180dp and stays visible in both grid and detail
            // modes, so category clicks reach selectCategory from either mode.
            MovieCategoriesColumn(
                categories         = state.value.categories,
                selectedCategory = state.value.selectedCategory,
                categoryCounts = state.value.categoryCounts,
                onCategoryClick    = model::selectCategory,
                modifier           = Modifier.width(180.dp).fillMaxHeight().background(AppColors.surfaceVariant)
            )

            // A 1dp vertical divider between the category column and the content area.
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(AppColors.outline))

            // The selection is copied into a local val so the null check smart-casts it. This also
            // lets the play and favorite lambdas capture this exact movie.
            val selected = state.value.selectedMovie
            if (selected != null) {
                // isFavorite is derived by checking whether the streamId is in the favoriteIds
                // set. The lambdas pass the selected VodStream itself to the model.
                MovieDetailPanel(
                    movie            = selected,
                    isFavorite       = selected.streamId in state.value.favoriteIds,
                    onPlay           = { model.playMovie(selected) },
                    onToggleFavorite = { model.toggleFavorite(selected) },
                    modifier         = Modifier.weight(1f).fillMaxHeight()
                )
            } else {
                // The grid renders state.movies exactly as supplied. This file does no filtering
                // by category or query; the query only fills the text field, and edits go to
                // onSearchChange.
                MoviesGrid(
                    movies         = state.value.movies,
                    favoriteIds  = state.value.favoriteIds,
                    searchQuery    = state.value.searchQuery,
                    onSearchChange = model::onSearchChange,
                    onMovieClick   = model::selectMovie,
                    modifier       = Modifier.weight(1f).fillMaxHeight()
                )
            }
        }
    }
}

/**
 * A poster tile sized by its grid cell. Passing focused = true adds the focoInicial modifier to
 * this card; the default adds nothing.
 */
@Composable
internal fun MovieCard(
    movie: VodStream,
    isFavorite: Boolean,
    onClick: () -> Unit,                  // un solo click: selecciona (abre el detalle)
    focused: Boolean = false
) {
    // Modifier order matters here. clip comes before background and clickable, so both the fill
    // and the click ripple follow the 10dp rounded corners. aspectRatio(0.68f) sets height to
    // width / 0.68, so a 136dp-wide cell gives a 200dp-tall card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.68f)
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.surface)
            .resaltarFoco(AppColors.accent, RoundedCornerShape(10.dp), 3.dp)
            .then(if (focused) Modifier.focoInicial() else Modifier)
            .clickable(onClick = onClick)
    ) {
        // The poster is cropped to fill the card. Its contentDescription is null because the title
        // is drawn as text on top.
        AsyncImage(
            model              = movie.streamIcon,
            contentDescription = null,
            modifier           = Modifier.fillMaxSize(),
            contentScale       = ContentScale.Crop
        )

        // Título siempre visible (2 líneas) con degradé detrás.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            0.6f to Color.Transparent,
                            1f to AppColors.background.copy(alpha = 0.85f)
                        )
                    )
                )
        )
        // Box children draw in declaration order, so the heart and the title sit above the
        // gradient. The gradient is transparent down to 60% of the height and then fades to an 85%
        // opaque background. The heart appears in the top-end corner only for favorites.
        if (isFavorite) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = null,
                tint               = AppColors.primary,
                modifier           = Modifier.align(Alignment.TopEnd).padding(6.dp).size(14.dp)
            )
        }
        // The title is anchored bottom-start over the darkest part of the gradient, limited to two
        // lines with an ellipsis.
        Text(
            text     = movie.name,
            color    = AppColors.textPrimary,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.BottomStart).padding(6.dp)
        )
    }
}

/**
 * A lazy list with one header item followed by one row per category. A row counts as selected when
 * its categoryId equals that of selectedCategory, so a different Category instance with the same
 * id still highlights. A null selection highlights nothing.
 */
@Composable
private fun MovieCategoriesColumn(
    categories: List<Category>,
    selectedCategory: Category?,
    onCategoryClick: (Category) -> Unit,
    categoryCounts: Map<String, Int> = emptyMap(),
    modifier: Modifier = Modifier
) {
    LazyColumn(modifier = modifier) {
        item {
            Text(
                text      = "CATEGORÍAS",
                color     = AppColors.textMuted,
                fontSize  = 10.sp,
                style     = MaterialTheme.typography.labelSmall,
                modifier  = Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 6.dp)
            )
        }
        // No key is given, so rows are tracked by position. The shared contentType lets all
        // category rows reuse the same composition slots.
        items(
            items = categories,
            contentType = { "category_item" }
        ) { cat ->
            val isSelected = cat.categoryId == selectedCategory?.categoryId
            // A category missing from categoryCounts gets 0, which hides its count badge below.
            // For example, an empty map shows names only.
            val totalCount = categoryCounts[cat.categoryId] ?: 0
            // The whole row is the click target and passes the Category object to onCategoryClick.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (isSelected) AppColors.accentDim else Color.Transparent)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onCategoryClick(cat) }
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text       = cat.categoryName,
                    color      = if (isSelected) AppColors.textPrimary else AppColors.textSecondary,
                    fontSize   = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    overflow   = TextOverflow.Ellipsis,
                    modifier   = Modifier.weight(1f)
                )
                // The count is shown only when it is positive. The selected row draws it in the
                // accent colour, and other rows draw it muted.
                if (totalCount > 0) {
                    Text(text  = totalCount.toString(), color     = if (isSelected) AppColors.accent else AppColors.textMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(start = 6.dp)
                    )
                }
            }
        }
    }
}

/**
 * A detail view for one movie: a faded full-size backdrop of the poster, with a scrollable column
 * on top holding the poster, title, metadata and the two actions. The panel reports clicks only;
 * the favorite state comes in through isFavorite.
 */
@Composable
private fun MovieDetailPanel(
    movie: VodStream,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier.background(AppColors.background)) {
        // The same streamIcon is drawn at 18% opacity and cropped to fill the panel, serving as a
        // backdrop behind the content.
        AsyncImage(
            model              = movie.streamIcon,
            contentDescription = null,
            modifier           = Modifier.fillMaxSize(),
            contentScale       = ContentScale.Crop,
            alpha              = 0.18f
        )

        // verticalScroll comes before padding, so the 32/24dp padding belongs to the scrolled
        // content and moves with it.
        Column(
            modifier            = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            // Fit keeps the poster's aspect ratio inside a box of at most 180 by 200dp, with the
            // corners rounded.
            AsyncImage(
                model              = movie.streamIcon,
                contentDescription = null,
                modifier           = Modifier
                    .heightIn(max = 200.dp)
                    .widthIn(max = 180.dp)
                    .clip(RoundedCornerShape(14.dp)),
                contentScale       = ContentScale.Fit
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text      = movie.name,
                color     = AppColors.textPrimary,
                fontWeight= FontWeight.Bold,
                fontSize  = 20.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(6.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // The release date appears only when it is non-null and non-empty; otherwise
                // nothing takes its place in the row.
                movie.releaseDate?.takeIf { it.isNotEmpty() }?.let { releaseDate ->
                    Text(text = releaseDate, color = AppColors.textMuted, fontSize = 12.sp)
                }
                // The rating badge is hidden when the rating is null, empty, or exactly the string
                // "0". The test compares text, so any other string is shown as written.
                movie.rating?.takeIf { it.isNotEmpty() && it != "0" }?.let { rating ->
                    Box(
                        modifier         = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(AppColors.accent.copy(alpha = 0.2f))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text(text = rating, color = AppColors.accent, fontSize = 11.sp)
                    }
                }

            }

            Spacer(Modifier.height(24.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Favorito: declarado primero, foco inicial en Reproducir.
                OutlinedButton(
                    onClick  = onToggleFavorite,
                    border   = BorderStroke(1.dp, if (isFavorite) AppColors.primary else AppColors.outline),
                    colors   = ButtonDefaults.outlinedButtonColors(contentColor = if (isFavorite) AppColors.primary else AppColors.textSecondary),
                    shape    = RoundedCornerShape(10.dp),
                    modifier = Modifier.height(46.dp)
                ) {
                    // Both the icon and the label switch with isFavorite, and so do the border and
                    // content colours set above.
                    Icon(if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(if (isFavorite) "Favorita" else "Favorito", fontSize = 13.sp)
                }

                // Reproducir: recibe el foco inicial.
                Button(
                    onClick  = onPlay,
                    modifier = Modifier.height(46.dp).widthIn(min = 140.dp).focoInicial(),
                    colors   = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    shape    = RoundedCornerShape(10.dp)
                ) {
                    Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("Reproducir", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * A search field on top and a poster grid below. weight(1f) on the grid gives it all the height
 * the field does not use. Favorites are marked per card by checking the streamId against
 * favoriteIds.
 */
@Composable
private fun MoviesGrid(
    movies: List<VodStream>,
    favoriteIds: Set<Int>,
    searchQuery: String,
    onSearchChange: (String) -> Unit,
    onMovieClick: (VodStream) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier            = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The field is controlled: it displays searchQuery, and each edit goes to onSearchChange.
        // Typed text appears only after the state passes it back. buscadorNavegable is applied
        // last, after the width and padding.
        OutlinedTextField(
            value         = searchQuery,
            onValueChange = onSearchChange,
            placeholder   = {Text("Buscar en este momento...", color = AppColors.textMuted, fontSize = 13.sp) },
            leadingIcon   = {Icon(Icons.Filled.Search, null, tint = AppColors.textMuted) },
            singleLine    = true,
            keyboardOptions  = KeyboardOptions(keyboardType = KeyboardType.Text),
            shape            = RoundedCornerShape(8.dp),
            textStyle        = LocalTextStyle.current.copy(color = AppColors.textPrimary, fontSize = 13.sp),
            colors           = OutlinedTextFieldDefaults.colors(
                focusedTextColor     = AppColors.textPrimary,
                unfocusedTextColor   = AppColors.textPrimary,
                focusedContainerColor   = AppColors.surface,
                unfocusedContainerColor = AppColors.surface,
                cursorColor             = AppColors.accent,
                focusedBorderColor      = AppColors.accent,
                unfocusedBorderColor    = AppColors.outline
            ),
            modifier         = Modifier.fillMaxWidth().padding(8.dp).buscadorNavegable()
        )

        // Five fixed columns share the width left after 6dp padding on each side and four 8dp
        // gaps. For example, a 1000dp panel gives (1000 - 12 - 32) / 5 = 191.2dp per card, and
        // about 281dp of height at the card's 0.68 aspect ratio.
        LazyVerticalGrid(
            columns               = GridCells.Fixed(5),
            contentPadding        = PaddingValues(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement   = Arrangement.spacedBy(8.dp),
            modifier              = Modifier.weight(1f).padding(horizontal = 6.dp)
        ) {
            // Each card forwards its own VodStream to onMovieClick, which MoviesScreen wires to
            // model::selectMovie. Cards are tracked by position because no key is given.
            items(
                items       = movies,
                contentType = { "movie_item" }
            ) { movie ->
                MovieCard(
                    movie      = movie,
                    isFavorite = movie.streamId in favoriteIds,
                    onClick    = { onMovieClick(movie) }  // selecciona
                )
            }
        }
    }
}
