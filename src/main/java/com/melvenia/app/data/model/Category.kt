/*
 * Gson model for server categories, plus fixed app categories whose ids are wrapped in double
 * underscores.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Categoría de canales, películas o series tal como la devuelve player_api.php. */
data class Category(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = "",
)

// Categorías especiales de la app (no vienen del servidor). CategoryItemContent reconoce
// Favoritos y Recientes por estos ids literales.
val ALL_LIVE_CATEGORY = Category(categoryId = "__all__", categoryName = "Todos")
val FAVORITES_CATEGORY = Category(categoryId = "__favorites__", categoryName = "Favoritos")
val RECENT_CATEGORY = Category(categoryId = "__recent__", categoryName = "Recientes")
val P2P_CATEGORY = Category(categoryId = "__p2p__", categoryName = "P2P")
/**
 * Data-class equality compares both fields, so ALL_VOD_CATEGORY and ALL_SERIES_CATEGORY differ
 * through their ids even though both are named "Todas".
 */
val ALL_VOD_CATEGORY = Category(categoryId = "__all_vod__", categoryName = "Todas")
val ALL_SERIES_CATEGORY = Category(categoryId = "__all_series__", categoryName = "Todas")
