/*
 * Metadata sent to create an upload, where name and tags may stay empty.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadCreateRequest(
    val filename: String,
    val size: Long,
    val name: String = "",
    val category: String,
    val visibility: String,
    val tags: String = "",
)
