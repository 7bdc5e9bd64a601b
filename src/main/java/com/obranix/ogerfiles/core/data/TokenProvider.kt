/*
 * Single-method interface that lets callers ask for the current token, which may be null.
 */
package com.obranix.ogerfiles.core.data

fun interface TokenProvider {
    fun currentToken(): String?
}
