package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Película (action=get_vod_streams). */
data class VodStream(
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("added") val added: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    @SerializedName("releasedate") val releaseDate: String? = null,
)
