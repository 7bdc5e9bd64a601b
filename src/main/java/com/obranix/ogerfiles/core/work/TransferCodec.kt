package com.obranix.ogerfiles.core.work

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Transfer type and status values as stored in [TransferRecord]. */
const val TRANSFER_UPLOAD = "upload"

const val TRANSFER_DOWNLOAD = "download"

const val STATUS_FAILED = "failed"

// Lenient: unknown keys from other builds are ignored.
private val transferJson = Json { ignoreUnknownKeys = true }

fun encodeTransfers(records: List<TransferRecord>): String =
    transferJson.encodeToString(ListSerializer(TransferRecord.serializer()), records)

fun decodeTransfers(raw: String): List<TransferRecord> {
    // A blank string means nothing has been stored yet.
    if (raw.isBlank()) return emptyList()
    return try {
        transferJson.decodeFromString(ListSerializer(TransferRecord.serializer()), raw)
    } catch (e: Exception) {
        emptyList()
    }
}
