/*
 * Generic success-flag reply, where a missing "ok" field reads as false.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = false,
)
