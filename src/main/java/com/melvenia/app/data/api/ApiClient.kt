/*
 * Builds Retrofit clients that parse JSON with Gson over OkHttp. The Xtream client adds a Basic
 * Authorization header to every request, while the tracker client sends no credentials. Both share
 * the 10 s connect and 30 s read timeouts from baseClient and the trailing-slash normalization in
 * retrofit, so a base ending in "api//" becomes "api/".
 */
package com.melvenia.app.data.api

import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Cliente Xtream para [baseUrl]. Cada petición lleva además la cabecera Basic con
     * [user] y [pass], la misma que usa el reproductor.
     */
    fun create(baseUrl: String, user: String, pass: String): XtreamApi {
        // The header value is built once per client; the interceptor copies each request and sets
        // the header on the copy, replacing any Authorization header already present.
        val auth = Credentials.basic(user, pass)
        val client = baseClient()
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", auth).build())
            }
            .build()
        return retrofit(baseUrl, client).create(XtreamApi::class.java)
    }

    /** Cliente REST del tracker P2P en [url]. */
    fun createTracker(url: String): TrackerApi =
        retrofit(url, baseClient().build()).create(TrackerApi::class.java)

    private fun baseClient(): OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)

    // Retrofit exige que la URL base termine en '/'.
    private fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
