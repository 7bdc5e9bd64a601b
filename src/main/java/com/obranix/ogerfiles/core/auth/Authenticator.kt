package com.obranix.ogerfiles.core.auth

import com.obranix.ogerfiles.core.network.User

import kotlinx.coroutines.flow.StateFlow

/** Auth lifecycle contract used by UI and app-scope wiring. */
interface Authenticator {
    /**
     * A StateFlow always holds a value, so new collectors get the current account at once.
     */
    val accountFlow: StateFlow<User?>

    val account: User?

    suspend fun login(
        serverUrl: String,
        username: String,
        password: String,
    ): AuthSession

    suspend fun refreshAccount(): User

    suspend fun logout()
}
