/*
 * Holds one page of file listings with paging, sort and unlisted-visibility settings, decoded
 * through FilesResponseSerializer.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable(with = FilesResponseSerializer::class)
data class FilesResponse(
    val files: List<HubFile> = emptyList(),
    val limit: Int = 25,
    val offset: Int = 0,
    val sort: String? = null,
    val showUnlisted: Boolean? = null,
    val canShowUnlisted: Boolean? = null,
)
