package com.obranix.ogerfiles.core.emulation

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Rolling local backups of the battery save. Names carry a UTC timestamp plus a reason, and only
 * the newest [KEEP] files survive.
 *
 * I/O against a real directory is isolated to [write] and [prune]; everything else is plain
 * functions of names and timestamps so the policy is testable without fixtures.
 */
object SaveBackups {
    /** How many snapshots survive a prune. */
    const val KEEP = 5

    /**
     * UTC and fixed-width fields make name order match time order on any device, whatever its
     * zone.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)

    /** `yyyyMMdd-HHmmss-reason.srm`. The reason is sanitised to filename-safe characters. */
    fun fileName(date: Instant, reason: String): String {
        // Example: "Auto Save!" becomes "autosave"; a reason with nothing left becomes "backup".
        val tag = reason.lowercase().filter { it.isLetterOrDigit() || it == '-' }.ifEmpty { "backup" }
        return "${stamp.format(date)}-$tag.srm"
    }

    /** Writes a snapshot of [data] under [dir], then prunes the directory back to [KEEP] files. */
    fun write(data: ByteArray, reason: String, dir: File, date: Instant = Instant.now()): File {
        dir.mkdirs()
        var target = File(dir, fileName(date, reason))
        // Two backups for the same reason inside one second must not clobber each other.
        var n = 2
        // Retries with "-2", "-3" and so on appended to the reason until the name is free.
        while (target.exists()) target = File(dir, fileName(date, "$reason-${n++}"))
        target.writeBytes(data)
        prune(dir)
        return target
    }

    /** Backups in [dir], newest first (name order is time order by construction). */
    fun list(dir: File): List<File> =
        dir.listFiles().orEmpty().filter { it.extension == "srm" }.sortedByDescending { it.name }

    /** Deletes every backup beyond the newest [KEEP]. */
    fun prune(dir: File) {
        // The list is newest first, so dropping KEEP leaves the oldest. Any .srm file in the
        // directory counts toward the limit.
        list(dir).drop(KEEP).forEach { it.delete() }
    }
}
