package com.obranix.ogerfiles.core.files

/**
 * A request for the Downloads screen's file grid or Recents view, each
 * variant carrying only the parameters of its own request shape.
 */
sealed interface DownloadsRequest {
    /** A paged file-list request. */
    data class Files(
        val category: String?,
        val sort: String,
        val showUnlisted: Boolean,
        val uploader: String?,
        val offset: Int,
        val limit: Int,
        val query: String,
    ) : DownloadsRequest

    /** A recents request. */
    data class Recents(
        val limit: Int,
        val showUnlisted: Boolean,
    ) : DownloadsRequest
}
