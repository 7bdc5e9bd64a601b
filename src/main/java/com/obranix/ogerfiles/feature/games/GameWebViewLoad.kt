package com.obranix.ogerfiles.feature.games

/** URL and extra request headers for opening a game page in a WebView. */
data class GameWebViewLoad(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
) {
    /**
     * HTTP header names are case-insensitive, so any casing counts.
     */
    fun hasAuthorizationHeader(): Boolean =
        headers.keys.any { it.equals("Authorization", ignoreCase = true) }
}
