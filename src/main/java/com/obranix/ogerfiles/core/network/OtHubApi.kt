/*
 * Declares the Retrofit endpoints for sign-in, file browsing and editing, and chunked uploads,
 * with paths relative to the client's base URL. Calls that return a model type are decoded by the
 * configured converter and throw on a non-2xx status. Calls that return Response<ResponseBody>
 * hand back the status and raw body for the caller to inspect and parse.
 */
package com.obranix.ogerfiles.core.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * The OtHub REST surface.
 */
interface OtHubApi {

    // --- session ---

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @POST("auth/logout")
    suspend fun logout(): Response<ResponseBody>

    /**
     * Decoded through MeResponseSerializer, so both bare and wrapped user payloads are accepted.
     */
    @GET("me")
    suspend fun me(): MeResponse

    // --- files ---

    @GET("files/recent")
    suspend fun recentFiles(
        @Query("limit") limit: Int,
        @Query("show_unlisted") showUnlisted: String,
    ): RecentFilesResponse

    /**
     * Every filter is optional, and Retrofit drops null query parameters, so calling files() with
     * no arguments sends a bare request.
     */
    @GET("files")
    suspend fun files(
        @Query("q") query: String? = null,
        @Query("category") category: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("sort") sort: String? = null,
        @Query("show_unlisted") showUnlisted: String? = null,
        @Query("uploader") uploader: String? = null,
    ): FilesResponse

    @GET("files/{id}")
    suspend fun file(@Path("id") id: String): FileDetailResponse

    @PATCH("files/{id}")
    suspend fun updateFile(@Path("id") id: String, @Body body: FileUpdate): FileDetailResponse

    @DELETE("files/{id}")
    suspend fun deleteFile(@Path("id") id: String): OkResponse

    /**
     * The body is streamed rather than buffered in memory, so the caller must consume and close
     * it.
     */
    @Streaming
    @GET("files/{id}/download")
    suspend fun download(@Path("id") id: String): Response<ResponseBody>

    // --- uploads ---

    @GET("uploads/options")
    suspend fun uploadOptions(): Response<ResponseBody>

    @POST("uploads")
    suspend fun startUpload(@Body body: UploadCreateRequest): Response<ResponseBody>

    @GET("uploads/{id}")
    suspend fun uploadStatus(@Path("id") id: String): Response<ResponseBody>

    /**
     * Sends one chunk as the raw body, with its offset passed in the Upload-Offset header.
     */
    @PUT("uploads/{id}")
    suspend fun putChunk(
        @Path("id") id: String,
        @Header("Upload-Offset") offset: Long,
        @Body body: RequestBody,
    ): Response<ResponseBody>

    @POST("uploads/{id}/complete")
    suspend fun completeUpload(@Path("id") id: String): Response<ResponseBody>

    @DELETE("uploads/{id}")
    suspend fun cancelUpload(@Path("id") id: String): Response<ResponseBody>
}
