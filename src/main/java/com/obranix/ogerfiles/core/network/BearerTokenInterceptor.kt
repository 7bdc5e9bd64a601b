package com.obranix.ogerfiles.core.network

import com.obranix.ogerfiles.core.data.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` from [TokenStore] to outgoing requests,
 * except when the request is a credential exchange (login).
 */
class BearerTokenInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (isCredentialExchange(request.url.encodedPath)) {
            return chain.proceed(request)
        }
        val authorized = authorizationHeader(tokenStore.getToken())
            ?.let { request.newBuilder().header("Authorization", it).build() }
            ?: request
        return chain.proceed(authorized)
    }
}
