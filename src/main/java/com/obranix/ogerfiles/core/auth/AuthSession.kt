package com.obranix.ogerfiles.core.auth

import com.obranix.ogerfiles.core.network.User

/** Successful login/session snapshot exposed to UI and persistence layers. */
data class AuthSession(
    val token: String,
    val displayName: String,
    val baseUrl: String,
    val user: User,
)
