package com.obranix.ogerfiles.core.network

fun authorizationHeader(token: String?): String? =
    token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }

/** True for the login endpoint, which is sent without a stored bearer token. */
fun isCredentialExchange(encodedPath: String): Boolean = encodedPath.endsWith("/auth/login")
