package com.obranix.ogerfiles.core.network

import com.obranix.ogerfiles.core.data.ServerUrlStore
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Supplies the Retrofit [OtHubApi] for whatever server is currently saved. Re-builds
 * only when the server URL actually changes.
 */
class ApiProvider(
    private val http: OkHttpClient,
    private val json: Json,
    private val servers: ServerUrlStore,
) {
    @Volatile
    private var cachedUrl: String? = null

    @Volatile
    private var cached: OtHubApi? = null

    @Volatile
    private var cachedGames: GamesApi? = null

    @Synchronized
    fun get(): OtHubApi {
        val base = apiRoot(requireUrl())
        return cached?.takeIf { cachedUrl == base } ?: ApiClient.create(http, json, base).also {
            cached = it
            cachedGames = null
            cachedUrl = base
        }
    }

    /**
     * The games endpoints share the saved server URL. Falls back to the default
     * site when no server is set.
     */
    @Synchronized
    fun games(): GamesApi {
        val raw = servers.get().ifBlank { ApiConfig.SITE_BASE_URL }
        val base = apiRoot(raw)
        return cachedGames?.takeIf { cachedUrl == base } ?: ApiClient.createGames(http, json, base).also {
            cachedGames = it
            if (cachedUrl != base) cached = null
            cachedUrl = base
        }
    }

    private fun requireUrl(): String = servers.get().takeIf { it.isNotBlank() } ?: error("Server URL is not set")
}
