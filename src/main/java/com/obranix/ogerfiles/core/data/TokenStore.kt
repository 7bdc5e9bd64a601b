/*
 * Adds read and write access to TokenProvider, and answers currentToken by calling getToken.
 */
package com.obranix.ogerfiles.core.data

interface TokenStore : TokenProvider {
    fun getToken(): String?
    fun setToken(token: String?)
    override fun currentToken(): String? = getToken()
}
