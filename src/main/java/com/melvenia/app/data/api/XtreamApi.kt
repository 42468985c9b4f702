/*
 * Retrofit interface for player_api.php. Every call sends username and password as query
 * parameters, and the action parameter, fixed by each method's default, selects the operation.
 * Callers normally pass only the credentials. The suspend functions return Gson-parsed models, and
 * login sends no action at all.
 */
package com.melvenia.app.data.api

import com.melvenia.app.data.model.Category
import com.melvenia.app.data.model.LiveStream
import com.melvenia.app.data.model.LoginResponse
import com.melvenia.app.data.model.SeriesInfoResponse
import com.melvenia.app.data.model.SeriesItem
import com.melvenia.app.data.model.VodStream
import retrofit2.http.GET
import retrofit2.http.Query

/** API Xtream: todas las llamadas van a player_api.php con usuario y contraseña. */
interface XtreamApi {

    // Sin action: devuelve user_info (auth = 1 si las credenciales son válidas).
    @GET("player_api.php")
    suspend fun login(
        @Query("username") username: String,
        @Query("password") password: String,
    ): LoginResponse

    /**
     * Each action default must match a server action name; overriding it changes what is requested
     * but not the type Gson parses the reply into.
     */
    @GET("player_api.php")
    suspend fun getLiveCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories",
    ): List<Category>

    @GET("player_api.php")
    suspend fun getLiveStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_streams",
    ): List<LiveStream>

    @GET("player_api.php")
    suspend fun getVodCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories",
    ): List<Category>

    @GET("player_api.php")
    suspend fun getVodStreams(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_streams",
    ): List<VodStream>

    @GET("player_api.php")
    suspend fun getSeriesCategories(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories",
    ): List<Category>

    @GET("player_api.php")
    suspend fun getSeriesList(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series",
    ): List<SeriesItem>

    /**
     * series_id comes after the defaulted action, so callers who want the default action must pass
     * seriesId by name; a positional call would have to supply action first.
     */
    @GET("player_api.php")
    suspend fun getSeriesInfo(
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_info",
        @Query("series_id") seriesId: Int,
    ): SeriesInfoResponse
}
