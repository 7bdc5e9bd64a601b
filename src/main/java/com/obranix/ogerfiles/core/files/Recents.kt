package com.obranix.ogerfiles.core.files

import com.obranix.ogerfiles.core.network.HubFile

/**
 * Collects Recents until [limit] visible items by paging through [fetchPage].
 *
 * It keeps requesting from the next offset and deduplicates ids. Hidden and
 * already-returned rows continue the scan instead of truncating it after one page.
 * Stops at an empty page, once [limit] is reached, or after [maxPages] pages.
 */
suspend fun collectRecents(
    limit: Int,
    showUnlisted: Boolean,
    pageSize: Int = 100,
    maxPages: Int = 5,
    fetchPage: suspend (offset: Int, pageSize: Int) -> List<HubFile>,
): List<HubFile> {
    val visible = ArrayList<HubFile>()
    val seen = LinkedHashSet<String>()
    // At least one page is fetched even when maxPages is zero or negative.
    val pages = maxPages.coerceAtLeast(1)
    var offset = 0
    repeat(pages) {
        val page = fetchPage(offset, pageSize)
        if (page.isEmpty()) return visible.take(limit)
        // The offset advances by the requested page size, not the number of rows returned.
        offset += pageSize
        page.forEach { file ->
            if (seen.add(file.id) && (showUnlisted || file.isPubliclyListed)) {
                visible += file
            }
        }
        // A limit of zero or less returns an empty list after the first page.
        if (visible.size >= limit) return visible.take(limit)
    }
    return visible.take(limit)
}
