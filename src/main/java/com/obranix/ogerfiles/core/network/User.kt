/*
 * Serializable user record; every field has a default, so JSON keys that are absent decode as
 * empty strings, false, or role 5.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String = "",
    val username: String = "",
    val displayname: String = "",
    val avatar: String = "",
    val theme: String = "",
    val role: Int = 5,
    val verified: Boolean = false,
    val isAdmin: Boolean = false,
    val canUpload: Boolean = false
) {
    /**
     * True only for roles 1 to 4; the default role 5 gives false.
     */
    val isVerifiedMember: Boolean get() = role in 1..4
}
