/*
 * Retrofit endpoints: the game list returns a raw body, and a web session is requested by POST.
 */
package com.obranix.ogerfiles.core.network

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface GamesApi { @GET("games") suspend fun games(): ResponseBody; @POST("auth/web-session") suspend fun webSession(@Body body: WebSessionRequest): WebSessionResponse }
