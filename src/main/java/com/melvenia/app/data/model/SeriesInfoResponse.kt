/*
 * Models the get_series_info reply, whose episodes map is keyed by season number as text.
 * seasonNumbers drops empty seasons and non-numeric keys and sorts numerically, so the keys "10",
 * "2" and "x" give [2, 10]. episodesOf converts the number back to text and returns an empty list
 * for a season that is not present.
 */
package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Respuesta de action=get_series_info: episodios agrupados por número de temporada. */
data class SeriesInfoResponse(
    @SerializedName("episodes") val episodes: Map<String, List<EpisodeInfo>> = emptyMap(),
) {
    /** Temporadas con episodios, en orden ascendente. */
    val seasonNumbers: List<Int>
        get() = episodes.filterValues { it.isNotEmpty() }.keys.mapNotNull { it.toIntOrNull() }.sorted()

    /** Episodios de la temporada [season] (vacío si no existe). */
    fun episodesOf(season: Int): List<EpisodeInfo> = episodes[season.toString()].orEmpty()
}

data class EpisodeInfo(
    @SerializedName("id") val id: String = "",
    @SerializedName("episode_num") val episodeNum: Int = 0,
    @SerializedName("title") val title: String = "",
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    @SerializedName("info") val info: EpisodeDetails? = null,
) {
    /** Título a mostrar; sin título, "Episodio N". */
    val displayTitle: String
        get() = title.ifBlank { "Episodio $episodeNum" }
}

data class EpisodeDetails(
    @SerializedName("duration_secs") val durationSecs: Int = 0,
)
