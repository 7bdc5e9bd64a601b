package com.obranix.ogerfiles.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response from issuing a web-session code. */
@Serializable
data class WebSessionResponse(
    val code: String = "",
    @SerialName("expires_in") val expiresIn: Int = 60,
    @SerialName("redeem_path") val redeemPath: String = "",
    @SerialName("redeem_url") val redeemUrl: String? = null,
)
