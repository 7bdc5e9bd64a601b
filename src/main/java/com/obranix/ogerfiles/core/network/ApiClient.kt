/*
 * Turns an OkHttp client, a Json codec and a base URL into Retrofit service interfaces.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Builds Retrofit clients that decode JSON with the given [Json] instance.
 */
object ApiClient {
    /**
     * Retrofit rejects a base URL whose path lacks a trailing slash, so the default and apiRoot
     * results end with /api/v1/.
     */
    fun retrofit(client: OkHttpClient, json: Json, baseUrl: String = ApiConfig.BASE_URL): Retrofit =
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    /**
     * Each call builds a new Retrofit instance; ApiProvider caches the result per server URL.
     */
    fun create(client: OkHttpClient, json: Json, baseUrl: String = ApiConfig.BASE_URL): OtHubApi =
        retrofit(client, json, baseUrl).create(OtHubApi::class.java)

    /** Client for the games endpoints. */
    fun createGames(
        client: OkHttpClient,
        json: Json,
        baseUrl: String = ApiConfig.BASE_URL,
    ): GamesApi =
        retrofit(client, json, baseUrl).create(GamesApi::class.java)
}
