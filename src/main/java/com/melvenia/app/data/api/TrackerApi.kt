/*
 * Declares the tracker's active-channels endpoint and its Gson models; because every field has a
 * default, missing JSON fields yield an empty list or an empty id.
 */
package com.melvenia.app.data.api

import com.google.gson.annotations.SerializedName
import retrofit2.http.GET

/** API REST del tracker P2P. */
interface TrackerApi {

    // Canales que tienen espectadores P2P en este momento.
    @GET("api/channels/active")
    suspend fun getActiveP2PChannels(): ActiveChannelsResponse
}

data class ActiveChannelsResponse(
    @SerializedName("channels") val channels: List<ActiveChannel> = emptyList(),
)

data class ActiveChannel(
    @SerializedName("channelId") val channelId: String = "",
)
