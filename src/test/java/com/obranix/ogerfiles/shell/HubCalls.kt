/*
 * Sends GET me with a given bearer token over its own OkHttp client, past the app's token
 * handling, and returns only the status code; use closes the response.
 */
package com.obranix.ogerfiles.shell

import okhttp3.OkHttpClient
import okhttp3.Request

/** Direct calls to the hub, past the app's token handling. */
object HubCalls {
    private val client = OkHttpClient()

    /** The status of GET me with [token] as the Bearer credential. */
    fun me(baseUrl: String, token: String): Int =
        client.newCall(
            Request.Builder()
                .url("$baseUrl/api/v1/me")
                .header("Authorization", "Bearer $token")
                .build(),
        ).execute().use { it.code }
}
