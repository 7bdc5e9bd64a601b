/*
 * Models one hub file entry, decoded through HubFileSerializer, with every field defaulted so a
 * partial record still builds. Computed getters turn the raw strings into display values: the full
 * name, visibility label, uploader name and media kind. keepingDetails merges a freshly fetched
 * entry with an older one so optional detail fields are not lost.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable(with = HubFileSerializer::class)
data class HubFile(
    val id: String = "",
    val filename: String = "",
    val category: String = "",
    val tags: String = "",
    val userId: String = "0",
    val visibility: String = "",
    val dateUploaded: String? = null,
    val extension: String = "",
    val downloadUrl: String = "",
    val kind: String? = null,
    val thumbnailUrl: String? = null,
    val shareUrl: String? = null,
    val size: Long? = null,
    val uploaderUsername: String? = null,
    val uploaderName: String? = null,
    val visibilityLabel: String? = null,
    val canEdit: Boolean? = null,
    val streamUrl: String? = null,
    val streamExpiresAt: String? = null,
) {
    /**
     * Appends the extension only when the name lacks it, ignoring case: "report" with "pdf" gives
     * "report.pdf", while "Report.PDF" stays unchanged; an empty extension leaves the filename as
     * is.
     */
    val fullName: String get() = if (extension.isNotEmpty() && !filename.endsWith(".$extension", ignoreCase = true)) "$filename.$extension" else filename
    /** Files with an empty or "public" visibility count as publicly listed. */
    val isPubliclyListed: Boolean get() {
        val v = visibility.trim().lowercase()
        return v.isEmpty() || v == "public"
    }
    val isImage: Boolean get() = extension.lowercase() in IMAGE_EXTENSIONS || kind == "image"
    val isVideo: Boolean get() = kind == "video" || extension.lowercase() in VIDEO_EXTENSIONS
    val isAudio: Boolean get() = kind == "audio" || extension.lowercase() in AUDIO_EXTENSIONS

    val uploaderDisplayName: String?
        get() {
            // The default userId "0" marks an anonymous upload and takes priority over any stored
            // username.
            if (userId == "0") return "Anonymous"
            uploaderUsername?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            uploaderName?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            return null
        }
    val visibilityDisplayName: String
        get() {
            visibilityLabel?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            // Unknown values are trimmed and capitalised, so " team" shows as "Team".
            return when (visibility.trim().lowercase()) {
                "public", "" -> "Public"
                "unlisted" -> "Unlisted"
                "members" -> "Members Only"
                "private" -> "Private"
                else -> visibility.trim().replaceFirstChar { it.uppercase() }
            }
        }

    /**
     * Values already set on this instance win; only these three detail fields fall back to from's
     * values when null.
     */
    fun keepingDetails(from: HubFile): HubFile = copy(
        canEdit = canEdit ?: from.canEdit,
        streamUrl = streamUrl ?: from.streamUrl,
        streamExpiresAt = streamExpiresAt ?: from.streamExpiresAt,
    )
}
