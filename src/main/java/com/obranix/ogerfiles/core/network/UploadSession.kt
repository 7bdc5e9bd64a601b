/*
 * Describes one upload session: its ids, display metadata, total size, bytes received so far and
 * chunk sizes, with every field defaulted so that an empty instance is valid.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

/**
 * JSON decoding goes through the hand-written UploadSessionSerializer, not generated code.
 */
@Serializable(with = UploadSessionSerializer::class)
data class UploadSession(
    val uploadId: String = "",
    val filename: String = "",
    val name: String = "",
    val category: String = "",
    val visibility: String = "",
    val tags: String = "",
    val size: Long = 0,
    val received: Long = 0,
    // 8 MiB
    val chunkSize: Int = 8388608,
    // 64 MiB
    val maxChunkSize: Int = 67108864,
    val storedName: String? = null,
)
