package com.obranix.ogerfiles.core.emulation

import java.io.File
import java.time.Instant

/**
 * The device's memory of the save it last synced: the hash of that save, the server's timestamp for it
 * and the local time of the sync.
 */
data class SyncRecord(
    val baseHash: String?,
    val serverModified: Instant?,
    val lastSync: Instant?,
) {
    /** The three-line form: hash, server time, and local sync time. */
    fun encode(): String = listOf(
        baseHash.orEmpty(),
        serverModified?.toString().orEmpty(),
        lastSync?.toString().orEmpty(),
    ).joinToString("\n")

    companion object {
        /** Read a stored record, treating a missing or blank field as unknown. */
        fun decode(text: String): SyncRecord {
            // Fields are read by line position; lines after the third are ignored.
            val lines = text.split('\n')
            fun at(i: Int): String? {
                // Blank lines become null, so the empty strings encode writes for null fields read
                // back as null.
                return lines.getOrNull(i)?.trim()?.takeIf { it.isNotEmpty() }
            }
            // A malformed time line (e.g. cut short by an interrupted write) also reads as unknown.
            fun time(i: Int): Instant? = at(i)?.let { runCatching { Instant.parse(it) }.getOrNull() }
            return SyncRecord(at(0), time(1), time(2))
        }

        // A missing file reads as an all-null record, so perform treats the save as never synced.
        fun read(file: File): SyncRecord =
            if (file.isFile) decode(file.readText()) else SyncRecord(null, null, null)
    }
}
