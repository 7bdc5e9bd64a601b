/*
 * Wraps one HubFile as the body of a file-detail response.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

/**
 * Serialization uses FileDetailSerializer instead of the generated serializer.
 */
@Serializable(with = FileDetailSerializer::class)
data class FileDetailResponse(val file: HubFile = HubFile())
