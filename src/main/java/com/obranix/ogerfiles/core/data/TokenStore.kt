package com.obranix.ogerfiles.core.data

interface TokenStore : TokenProvider {
    var token: String?
    override fun currentToken(): String? = token
}
