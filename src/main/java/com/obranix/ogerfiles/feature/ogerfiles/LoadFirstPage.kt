package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obranix.ogerfiles.core.files.DownloadsQuery
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.network.HubFile

/** Fetch + fold the first page into state. */
private suspend fun loadFirstPage(
    repository: FileRepository,
    query: DownloadsQuery,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    files: MutableState<List<HubFile>>,
    canLoadMore: MutableState<Boolean>,
    nextOffset: MutableIntState,
    serverCanShowUnlisted: MutableState<Boolean?>,
    allowedLimits: MutableState<List<Int>>,
) = loadFirst(
    repository,
    query,
    loading,
    error,
    files,
    canLoadMore,
    nextOffset,
    serverCanShowUnlisted,
    allowedLimits,
)
