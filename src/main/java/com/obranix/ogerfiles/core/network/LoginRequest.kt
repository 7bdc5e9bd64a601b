/*
 * Login request body, serialised with deviceName sent under the key device_name.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
)
