package com.obranix.ogerfiles.core.files

import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.core.network.fileDownloadUrl
import com.obranix.ogerfiles.core.network.fileStreamUrl
import com.obranix.ogerfiles.core.network.fileThumbnailUrl
import com.obranix.ogerfiles.core.network.resolveAgainstBase
import java.time.Instant
import java.util.Locale

const val DOWNLOADS_PAGE_SIZE = 50

/** Builds the API request for this query. */
fun DownloadsQuery.request(offset: Int, pageSize: Int = DOWNLOADS_PAGE_SIZE): DownloadsRequest =
    when (filter) {
        // Recents ignores offset and pageSize, and an unsupported stored limit falls back to the
        // default.
        DownloadsFilter.Recents -> DownloadsRequest.Recents(
            limit = RecentsLimits.normalize(recentsLimit),
            showUnlisted = effectiveShowUnlisted,
        )
        else -> DownloadsRequest.Files(
            category = filter.category,
            sort = effectiveSort.wire,
            showUnlisted = effectiveShowUnlisted,
            uploader = if (filter == DownloadsFilter.Mine) "me" else null,
            offset = offset,
            limit = pageSize,
            query = search.trim(),
        )
    }

/**
 * Media flags are checked before the extension, so a flagged file with a "pdf" or "txt" extension
 * still opens in its media viewer.
 */
fun viewerKind(file: HubFile): ViewerKind = when {
    file.isImage -> ViewerKind.Image
    file.isVideo -> ViewerKind.Video
    file.isAudio -> ViewerKind.Audio
    file.extension.equals("pdf", ignoreCase = true) -> ViewerKind.Pdf
    file.extension.lowercase() in TEXT_EXTENSIONS -> ViewerKind.Text
    else -> ViewerKind.Unsupported
}

private val TEXT_EXTENSIONS = setOf(
    "txt", "md", "json", "xml", "html", "htm", "csv", "log",
    "kt", "swift", "java", "gradle",
)

/** Absolute download URL against the configured base. */
fun HubFile.downloadLink(baseUrl: String): String =
    if (downloadUrl.isNotBlank()) resolveAgainstBase(baseUrl, downloadUrl)
    else fileDownloadUrl(baseUrl, id)

/** Absolute thumbnail URL for images and videos; null for other files. */
fun HubFile.thumbnailLink(baseUrl: String): String? {
    if (!isImage && !isVideo) return null
    // A blank thumbnail URL is treated like a missing one and falls back to the server endpoint.
    return thumbnailUrl?.takeIf { it.isNotBlank() }
        ?.let { resolveAgainstBase(baseUrl, it) }
        ?: fileThumbnailUrl(baseUrl, id)
}

/**
 * Whether the API-provided stream URL is close enough to expiry that it should not be
 * used. Unparseable expiry is treated as not expiring.
 */
fun streamExpiresSoon(
    expiresAt: String?,
    now: Instant = Instant.now(),
    withinSeconds: Long = 300,
): Boolean {
    if (expiresAt.isNullOrBlank()) return false
    val parsed = runCatching { Instant.parse(expiresAt) }.getOrNull() ?: return false
    // With the default 300 seconds, an expiry 200 seconds away gives 200 < 300, so true; an expiry
    // already past is negative and also true.
    return parsed.epochSecond - now.epochSecond < withinSeconds
}

/**
 * The playable origin to actually hand to the player. Use the API's stream URL only
 * while it is not close to expiry; otherwise fall back to the server's stream endpoint,
 * which has to be requested with authentication.
 */
fun HubFile.playbackTarget(
    baseUrl: String,
    now: Instant = Instant.now(),
): PlaybackTarget {
    // A blank or near-expiry stream URL falls through to the endpoint that must be requested with
    // authentication.
    val provided = streamUrl?.takeIf { it.isNotBlank() && !streamExpiresSoon(streamExpiresAt, now) }
    return if (provided != null) {
        PlaybackTarget(resolveAgainstBase(baseUrl, provided), authenticated = false)
    } else {
        PlaybackTarget(fileStreamUrl(baseUrl, id), authenticated = true)
    }
}

private const val INVALID_FILE_CHARS = "<>:\"|?*"
private const val MAX_FILE_NAME = 120

/**
 * Filesystem-safe file name: strips path traversal and characters the Android filesystem
 * rejects.
 */
fun safeFileName(name: String): String {
    // Both separators are cut, so "a/b\\c.txt" becomes "c.txt".
    val base = name.substringAfterLast('/').substringAfterLast('\\')
    // Dots are trimmed after spaces, so ".." or " . " ends up empty and becomes "file".
    val cleaned = buildString {
        for (ch in base) {
            if (ch.code < 0x20 || ch in INVALID_FILE_CHARS) continue
            append(ch)
        }
    }.trim().trim('.')
    // The name is truncated to 120 characters after the fallback, so the result is never empty.
    return (cleaned.ifBlank { "file" }).take(MAX_FILE_NAME)
}

/** Readable byte count ("1.4 MB"), locale-stable. */
fun formatBytes(size: Long): String {
    if (size <= 0) return "0 B"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = size.toDouble()
    var unit = 0
    // Division stops at TB, so 1536 gives "1.5 KB" and 2048 TB stays "2048.0 TB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the decimal point a period whatever the device locale.
    return if (unit == 0) "$size B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}
