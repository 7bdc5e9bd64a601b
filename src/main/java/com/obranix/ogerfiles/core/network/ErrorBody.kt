package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

/** `{error:string}` JSON error body. */
@Serializable
data class ErrorBody(val error: String = "")
