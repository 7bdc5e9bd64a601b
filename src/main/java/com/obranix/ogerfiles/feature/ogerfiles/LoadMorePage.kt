package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obranix.ogerfiles.core.files.DownloadsQuery
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.network.HubFile
import java.io.IOException
import retrofit2.HttpException

/** Fetch + merge one more page into state (append rows not already present). */
suspend fun loadMorePage(
    repository: FileRepository,
    query: DownloadsQuery,
    offset: Int,
    loadingMore: MutableState<Boolean>,
    files: MutableState<List<HubFile>>,
    canLoadMore: MutableState<Boolean>,
    nextOffset: MutableIntState,
) {
    loadingMore.value = true
    try {
        val page = fetchPage(repository, query, offset)
        val existing = files.value
        // Appends only rows whose id is not already listed, e.g. ids 1,2 plus page 2,3 gives
        // 1,2,3.
        files.value = existing + page.files.filter { f -> existing.none { it.id == f.id } }
        canLoadMore.value = page.more
        // On failure neither this nor canLoadMore changes, so a retry uses the same offset.
        nextOffset.intValue = page.nextOffset
    } catch (_: IOException) {
        // A failed page leaves the list as-is.
    } catch (_: HttpException) {
        // Same as above for a server error.
    } finally {
        // Cleared in finally so the flag resets on any exit, including uncaught exceptions.
        loadingMore.value = false
    }
}
