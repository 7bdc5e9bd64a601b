/*
 * Watches every HTTP response and ends the session when an authenticated request is rejected.
 */
package com.obranix.ogerfiles.core.network

import com.obranix.ogerfiles.core.data.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

class UnauthorizedInterceptor(
    private val tokenStore: TokenStore,
    private val sessionEvents: SessionEvents,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        // A 401 on a request without an Authorization header leaves the stored token alone.
        if (response.code == 401 && request.header("Authorization") != null) {
            tokenStore.setToken(null)
            sessionEvents.onUnauthorized()
        }
        // The 401 response still reaches the caller unchanged after the token is cleared.
        return response
    }
}
