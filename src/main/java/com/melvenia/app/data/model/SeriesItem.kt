package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Serie (action=get_series). */
data class SeriesItem(
    @SerializedName("name") val name: String = "",
    @SerializedName("series_id") val seriesId: Int = 0,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("releaseDate", alternate = ["release_date"]) val releaseDate: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
)
