/*
 * Serializable request body holding one next value, which has no default and so must be present.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable
data class WebSessionRequest(
    val next: String
)
