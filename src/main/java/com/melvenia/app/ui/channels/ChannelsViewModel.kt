package com.melvenia.app.ui.channels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melvenia.app.data.AppRepository
import com.melvenia.app.data.AppSettings
import com.melvenia.app.data.ServerConfig
import com.melvenia.app.data.model.ALL_LIVE_CATEGORY
import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.FAVORITES_CATEGORY
import com.melvenia.app.data.model.LiveStream
import com.melvenia.app.data.model.P2P_CATEGORY
import com.melvenia.app.data.model.RECENT_CATEGORY
import com.melvenia.app.data.preferences.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.p2p.P2PManager

class ChannelsViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = PreferencesManager(application)

    private val _state = MutableStateFlow(ChannelsUiState())
    val state: StateFlow<ChannelsUiState> = _state.asStateFlow()

    // Valor con el que se aplicó el filtro parental en la última carga de
    // categorías, para detectar cambios y refrescar solo cuando corresponde.
    private var filtroAplicado = AppSettings.parentalEnabled

    init {
        P2PManager.init(application, ServerConfig.TRACKER_URL)

        // Combinar favoritos y recientes: se recalcula si cambia cualquiera de ambos.
        viewModelScope.launch {
            // Re-runs whenever either flow emits; collectLatest drops an unfinished update if
            // newer favorites or recents arrive.
            combine(prefs.favoritesFlow, prefs.recentsFlow) { favIds, recentIds ->
                favIds.toSet() to recentIds
            }.collectLatest { (favIds, recentIds) ->
                _state.update { ui ->
                    val newChannels = if (ui.selectedCategory != null)
                        // The active search is reapplied so that a favorite or recent change does
                        // not undo the user's filter.
                        applySearch(channelsForCategory(ui.selectedCategory, favIds, recentIds), ui.searchQuery)
                    else ui.channels
                    // Counts are refreshed even with no category selected, so the badges stay
                    // current.
                    val counts = buildCategoryCounts(favIds, recentIds)
                    ui.copy(
                        channels = newChannels,
                        favoriteIds = favIds,
                        recentIds = recentIds,
                        categoryCounts = counts,
                    )
                }
            }
        }

        // Si cambia el estado del control parental, recargar la lista de
        // categorías visibles.
        viewModelScope.launch {
            // Reloads only when the value differs from the one used in the last load, so an
            // emission equal to the current filter does not rebuild the categories.
            AppSettings.parentalActivo.collect { activo ->
                if (activo != filtroAplicado) {
                    filtroAplicado = activo
                    loadCategories()
                }
            }
        }

        // Carga inicial de categorías y canales, con los favoritos y recientes ya leídos.
        viewModelScope.launch {
            val favIds = prefs.favoritesFlow.first().toSet()
            val recentIds = prefs.recentsFlow.first()
            _state.update { it.copy(favoriteIds = favIds, recentIds = recentIds) }
            loadCategories()
        }
    }

    /**
     * Filtra los canales cuyo nombre contiene [query] sin distinguir
     * mayúsculas; con una búsqueda en blanco devuelve la lista tal cual.
     */
    private fun applySearch(channels: List<LiveStream>, query: String): List<LiveStream> {
        if (query.isBlank()) return channels
        return channels.filter { it.name.contains(query, ignoreCase = true) }
    }

    /**
     * Canales visibles según [AppRepository.canalesVisibles].
     */
    private fun canalesVisibles(): List<LiveStream> = AppRepository.canalesVisibles()

    private fun channelsForCategory(
        category: Category?,
        favIds: Set<Int>,
        recentIds: List<Int>,
    ): List<LiveStream> {
        if (category == null) return emptyList()
        val all = canalesVisibles()
        return when (category.categoryId) {
            ALL_LIVE_CATEGORY.categoryId -> all
            // Ids whose channel is not visible are dropped; the order follows the favorites set,
            // not the channel list.
            FAVORITES_CATEGORY.categoryId -> favIds.mapNotNull { id -> all.firstOrNull { it.streamId == id } }
            // Keeps the order of recentIds, dropping channels that are no longer visible.
            RECENT_CATEGORY.categoryId -> recentIds.mapNotNull { id -> all.firstOrNull { it.streamId == id } }
            P2P_CATEGORY.categoryId -> {
                val p2pIds = AppRepository.p2pActiveChannelIds
                if (p2pIds.isEmpty()) emptyList()
                else all.filter { it.streamId in p2pIds }
            }
            else -> all.filter { it.categoryId == category.categoryId }
        }
    }

    private fun buildCategoryCounts(favIds: Set<Int>, recentIds: List<Int>): Map<String, Int> {
        val all = canalesVisibles()
        val allIds = all.map { it.streamId }.toHashSet()
        return buildMap {
            put(ALL_LIVE_CATEGORY.categoryId, all.size)
            // Only ids still visible are counted, so hidden channels do not inflate the badges.
            put(FAVORITES_CATEGORY.categoryId, favIds.count { it in allIds })
            put(RECENT_CATEGORY.categoryId, recentIds.count { it in allIds })
            put(P2P_CATEGORY.categoryId, AppRepository.p2pActiveChannelIds.count { it in allIds })
            // Channels with no categoryId are grouped under an empty key and left out of the map.
            all.groupBy { it.categoryId ?: "" }
                .forEach { (catId, list) -> if (catId.isNotEmpty()) put(catId, list.size) }
        }
    }

    private fun loadCategories() {
        // Leer favoritos y recientes directamente del _state actual
        val favIds = _state.value.favoriteIds
        val recentIds = _state.value.recentIds

        val counts = buildCategoryCounts(favIds, recentIds)

        val newCategories = buildList {
            add(ALL_LIVE_CATEGORY)
            add(RECENT_CATEGORY)
            add(FAVORITES_CATEGORY)
            // Solo cuando ya hay canales cargados.
            if (AppRepository.liveStreams.isNotEmpty()) {
                add(P2P_CATEGORY)
            }
            var liveCategories = if (AppSettings.parentalEnabled) {
                AppRepository.liveCategories.filter { cat ->
                    !AppSettings.esCategoriaDeAdultos(cat.categoryName)
                }
            } else {
                AppRepository.liveCategories
            }
            // Ocultar categorías sin canales visibles (solo si ya hay canales
            // cargados).
            if (AppRepository.liveStreams.isNotEmpty()) {
                // The counts map only has an entry for a category with at least one visible
                // channel, so this drops categories that are empty or fully hidden by the parental
                // filter.
                liveCategories = liveCategories.filter { cat ->
                    counts.containsKey(cat.categoryId)
                }
            }
            addAll(liveCategories)
        }

        // Sin recientes: primera categoría real (no Recientes/Favoritos) o la
        // primera de la lista; con recientes: Recientes.
        val selected = if (recentIds.isEmpty()) {
            // With no recents, Recent and Favorites are skipped so the first selection is All or a
            // real category rather than an empty list.
            newCategories.firstOrNull { it.categoryId !in listOf(RECENT_CATEGORY.categoryId, FAVORITES_CATEGORY.categoryId) }
                ?: newCategories.firstOrNull()
        } else {
            RECENT_CATEGORY
        }

        val channels = channelsForCategory(selected, favIds, recentIds)

        _state.update { it.copy(
            categories = newCategories,
            // La búsqueda activa se mantiene sobre la lista recargada.
            channels = applySearch(channels, it.searchQuery),
            selectedCategory = selected,
            categoryCounts = counts,
        ) }

        // Auto-play del primer canal, salvo que ya se esté viendo (no se abre fullscreen solo).
        channels.firstOrNull()?.takeIf { it.streamId != _state.value.playingChannel?.streamId }?.let { selectChannel(it) }
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the P2PManager.init call made when this view model is created.
        P2PManager.shutdown()
    }

    fun onSearchChange(query: String) {
        // Starts from the whole category rather than the current list, so deleting characters
        // widens the results again.
        val base = channelsForCategory(
            _state.value.selectedCategory,
            _state.value.favoriteIds,
            _state.value.recentIds,
        )
        _state.update { it.copy(
            searchQuery = query,
            channels = applySearch(base, query),
        ) }
    }

    /**
     * Refresca los canales P2P y guarda el número de peers devuelto (0 si
     * falla). Si la categoría seleccionada es P2P, recalcula sus canales.
     */
    fun refreshP2PChannels() {
        viewModelScope.launch {
            _state.update { it.copy(isLoadingP2P = true) }
            // A failed refresh reports 0 peers instead of throwing.
            val peerCount = runCatching { AppRepository.refreshP2PChannels() }.getOrDefault(0)
            val selected = _state.value.selectedCategory
            _state.update { ui ->
                val newChannels = if (selected?.categoryId == P2P_CATEGORY.categoryId) {
                    // Only the P2P category depends on the refreshed ids; any other selection
                    // keeps its current list.
                    applySearch(channelsForCategory(selected, ui.favoriteIds, ui.recentIds), ui.searchQuery)
                } else {
                    ui.channels
                }
                ui.copy(
                    isLoadingP2P = false,
                    p2pPeerCount = peerCount,
                    channels = newChannels,
                )
            }
        }
    }

    fun selectCategory(category: Category) {
        val raw = channelsForCategory(
            category,
            _state.value.favoriteIds,
            _state.value.recentIds,
        )
        _state.update { ui ->
            // Re-aplicar búsqueda activa al cambiar categoría
            val newChannels = applySearch(raw, ui.searchQuery)
            ui.copy(
                selectedCategory = category,
                channels = newChannels,
            )
        }
    }

    fun selectChannel(channel: LiveStream) {
        // Si ya estamos viendo este canal, solo abrir fullscreen (sin recrear el player)
        if (_state.value.playingChannel?.streamId == channel.streamId) {
            if (!_state.value.isFullscreen) {
                _state.update { it.copy(isFullscreen = true) }
            }
            return
        }

        val directUrl = AppRepository.buildLiveUrl(channel.streamId)
        // Start the HLS proxy so ExoPlayer can stream via P2P
        val proxyUrl = if (AppSettings.streamFormat == AppSettings.FORMAT_HLS && P2PManager.startHlsProxy()) {
            P2PManager.hlsProxy.buildProxyUrl(directUrl)
        } else directUrl
        // URL .ts directa (sin proxy)
        val directTsUrl = if (AppSettings.streamFormat == AppSettings.FORMAT_HLS)
            AppRepository.buildLiveUrl(channel.streamId, AppSettings.FORMAT_TS)
        else ""
        _state.update { it.copy(
            playingChannel = channel,
            playingUrl = proxyUrl,
            playingDirectUrl = directUrl,
            playingTsUrl = directTsUrl,
        ) }
        // Persisted asynchronously; the state picks up the new recents through recentsFlow.
        viewModelScope.launch { prefs.addToRecents(channel.streamId) }

        // Join channel on P2P server
        P2PManager.joinChannel(channel.streamId.toString(), directUrl)
    }

    fun toggleFavorite(channel: LiveStream) {
        // The UI updates only when favoritesFlow emits the stored change.
        viewModelScope.launch { prefs.toggleFavorite(channel.streamId) }
    }

    fun toggleFullscreen() {
        _state.update { it.copy(isFullscreen = !it.isFullscreen) }
    }
}
