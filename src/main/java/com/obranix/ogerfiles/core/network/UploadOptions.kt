/*
 * Lists what the server allows for uploads: categories, visibilities, size and filename limits,
 * blocked extensions and chunk sizes, each with a default for when it is missing.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

/**
 * Decoding goes through UploadOptionsSerializer, which passes both key spellings; maxBytes
 * defaults to 50,000,000,000 bytes.
 */
@Serializable(with = UploadOptionsSerializer::class)
data class UploadOptions(
    val canUpload: Boolean = false,
    val categories: List<String> = emptyList(),
    val defaultCategory: String = "misc",
    val visibilities: List<String> = emptyList(),
    val defaultVisibility: String = "public",
    val maxBytes: Long = 50_000_000_000,
    val maxFilenameLength: Int = 200,
    val blockedExtensions: List<String> = emptyList(),
    val chunkSize: Int = 8 * 1024 * 1024,
    val maxChunkSize: Int = 64 * 1024 * 1024,
    val visibilityLabels: Map<String, String> = emptyMap(),
)
