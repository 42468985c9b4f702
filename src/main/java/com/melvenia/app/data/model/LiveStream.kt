package com.melvenia.app.data.model

import com.google.gson.annotations.SerializedName

/** Canal en vivo (action=get_live_streams). */
data class LiveStream(
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
)
