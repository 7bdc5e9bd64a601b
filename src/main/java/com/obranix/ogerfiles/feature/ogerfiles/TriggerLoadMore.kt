package com.obranix.ogerfiles.feature.ogerfiles

/** Calls [onLoadMore] from a coroutine. */
private suspend fun triggerLoadMore(onLoadMore: () -> Unit) {
    // Runs onLoadMore directly, on whichever coroutine calls this.
    onLoadMore()
}
