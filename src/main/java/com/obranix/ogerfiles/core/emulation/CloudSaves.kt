/*
 * Reads and writes a game's save file over HTTP with OkHttp, at the path saves/<gameId>/sav under
 * apiBaseUrl. fetchSav and storeSav give the full outcome as a sealed result that separates
 * not-found, network failure and non-2xx status. getSav and putSav reduce those results to simpler
 * forms for callers that only need success or failure. Timestamps come from the Last-Modified
 * header on reads and from the JSON updated_at field on writes, and both pass through parseTime.
 */
package com.obranix.ogerfiles.core.emulation

import java.io.IOException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class CloudSaves(
    private val client: OkHttpClient,
    private val apiBaseUrl: String,
    private val json: Json,
) : CloudSaveTransfer {

    /**
     * modified is null when the response has no Last-Modified header or when parseTime rejects its
     * value.
     */
    data class Remote(val data: ByteArray, val modified: Instant?)

    /**
     * Coarser read result used by getSav, where any network or HTTP failure becomes Unreachable.
     */
    sealed class Get {
        data class Present(val remote: Remote) : Get()
        data object None : Get()
        data object Unreachable : Get()
    }

    /**
     * None comes only from a 404, Http from any other status outside 200..299, and Network from an
     * IOException.
     */
    sealed class Fetched {
        data class Present(val remote: Remote) : Fetched()
        data object None : Fetched()
        data object Network : Fetched()
        data class Http(val code: Int) : Fetched()
    }

    /**
     * Saved carries the server's updated_at when it parses, and otherwise the local time at which
     * the response was read.
     */
    sealed class Stored {
        data class Saved(val modified: Instant) : Stored()
        data object Network : Stored()
        data class Http(val code: Int) : Stored()
    }

    fun getSav(gameId: String): Get {
        return when (val fetched = fetchSav(gameId)) {
            Fetched.None -> Get.None
            is Fetched.Present -> Get.Present(fetched.remote)
            // Both failure kinds merge here, so Fetched.Http(503) and a lost connection each give
            // Get.Unreachable.
            Fetched.Network, is Fetched.Http -> Get.Unreachable
        }
    }

    override fun fetchSav(gameId: String): Fetched {
        val request = Request.Builder().url(url(gameId)).get().build()
        return try {
            client.newCall(request).execute().use { resp ->
                when {
                    // The 404 check runs before the range test so that a missing save becomes None
                    // rather than Http(404).
                    resp.code == 404 -> Fetched.None
                    resp.code !in 200..299 -> Fetched.Http(resp.code)
                    else -> {
                        val data = resp.body.bytes()
                        val modified = resp.header("Last-Modified")?.let { parseTime(it) }
                        Fetched.Present(Remote(data, modified))
                    }
                }
            }
        } catch (_: IOException) {
            Fetched.Network
        }
    }

    /**
     * Returns null on every failure, so callers cannot tell a network error from a rejected
     * status.
     */
    fun putSav(gameId: String, data: ByteArray): Instant? {
        return when (val stored = storeSav(gameId, data)) {
            is Stored.Saved -> stored.modified
            else -> null
        }
    }

    override fun storeSav(gameId: String, data: ByteArray): Stored {
        val body = data.toRequestBody("application/octet-stream".toMediaType())
        val request = Request.Builder().url(url(gameId)).put(body).build()
        return try {
            client.newCall(request).execute().use { resp ->
                if (resp.code !in 200..299) return Stored.Http(resp.code)
                val text = resp.body.string()
                // Prefer the server's timestamp; fall back to the local clock.
                val modified = runCatching {
                    json.parseToJsonElement(text).jsonObject["updated_at"]
                        ?.jsonPrimitive?.contentOrNull
                }.getOrNull()?.let { parseTime(it) } ?: Instant.now()
                Stored.Saved(modified)
            }
        } catch (_: IOException) {
            Stored.Network
        }
    }

    /**
     * trimEnd drops any trailing slashes, so a base ending in "/api/" and gameId 42 give
     * "/api/saves/42/sav" without a doubled slash.
     */
    private fun url(gameId: String) = "${apiBaseUrl.trimEnd('/')}/saves/$gameId/sav"

    /**
     * ISO-8601 instant text or an RFC 1123 HTTP date, as Last-Modified carries it; any other format
     * gives null.
     */
    private fun parseTime(raw: String): Instant? = runCatching { Instant.parse(raw) }
        .recoverCatching { ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull()
}
