package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

/**
 * Parsed by hand through [LoginResponseSerializer]; the token is required,
 * everything else falls back to its default.
 */
@Serializable(with = LoginResponseSerializer::class)
data class LoginResponse(
    val token: String = "",
    val tokenType: String = "Bearer",
    val expiresAt: String = "",
    val user: User = User(),
)
