package com.obranix.ogerfiles.feature.games

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Surfaces WebView failures for game pages.
 *
 * Only main-frame errors are reported; subresource errors are ignored.
 *
 * @param onMainFrameHttpError `(status, bodySnippet)` for main-document HTTP errors.
 * @param onMainFrameFailure Main-document load failure without an HTTP response.
 * @param onMainFrameFinished Page finished loading (after cookies are flushed).
 */
class GamePageWebViewClient(
    private val onMainFrameHttpError: (statusCode: Int, bodySnippet: String?) -> Unit,
    private val onMainFrameFailure: () -> Unit,
    private val onMainFrameFinished: () -> Unit,
) : WebViewClient() {

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (!request.isForMainFrame) return
        onMainFrameHttpError(errorResponse.statusCode, errorResponse.readBodySnippet())
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (!request.isForMainFrame) return
        onMainFrameFailure()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        CookieManager.getInstance().flush()
        onMainFrameFinished()
    }
}
