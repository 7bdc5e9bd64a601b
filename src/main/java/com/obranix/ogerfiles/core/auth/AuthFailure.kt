/*
 * Sealed exception hierarchy for login failures; each case passes a fixed code string to
 * Exception, and display text comes from messageRes instead of this message.
 */
package com.obranix.ogerfiles.core.auth

/**
 * Authentication failures.
 *
 * [messageRes] maps each case to a localized message resource.
 */
sealed class AuthFailure(
    message: String,
) : Exception(message) {
    class MissingServer : AuthFailure("missing-server")

    class InsecureServer : AuthFailure("insecure-server")

    class InvalidServer : AuthFailure("invalid-server")

    class MissingCredentials : AuthFailure("missing-credentials")

    class Rejected : AuthFailure("rejected")

    class RateLimited : AuthFailure("rate-limited")

    class EmptyToken : AuthFailure("empty-token")

    /**
     * The message embeds the status, so status 500 gives failed-500; serverMessage defaults to
     * null.
     */
    class Failed(
        val status: Int,
        val serverMessage: String? = null,
    ) : AuthFailure("failed-$status")
}
