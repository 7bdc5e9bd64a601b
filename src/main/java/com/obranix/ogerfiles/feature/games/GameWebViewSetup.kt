/*
 * Provides two WebView helpers for game pages. One enables scripts, storage, autoplay and cookies,
 * including third-party cookies, and fixes the page to the viewport without zoom. The other reads
 * a response body as text.
 */
package com.obranix.ogerfiles.feature.games

import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebView

import java.nio.charset.Charset

fun WebView.configureForGames() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.databaseEnabled = true
    settings.mediaPlaybackRequiresUserGesture = false
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.setSupportZoom(false)
    settings.builtInZoomControls = false
    settings.displayZoomControls = false
    settings.javaScriptCanOpenWindowsAutomatically = false
    settings.loadsImagesAutomatically = true
    isFocusable = true
    isFocusableInTouchMode = true
    val cookies = CookieManager.getInstance()
    cookies.setAcceptCookie(true)
    cookies.setAcceptThirdPartyCookies(this, true)
}

fun WebResourceResponse.readBodySnippet(): String? {
    val stream = data ?: return null
    return try {
        // A missing or unknown encoding falls back to UTF-8. The whole body is read before it is
        // cut to 4096 characters, and any read error gives null.
        stream.bufferedReader(runCatching { Charset.forName(encoding ?: "UTF-8") }.getOrDefault(Charsets.UTF_8))
            .use { it.readText() }
            .take(4096)
    } catch (e: Throwable) {
        null
    }
}
