package com.obranix.ogerfiles.feature.ogerfiles

import com.obranix.ogerfiles.core.network.HubFile

/** Maps a list index to the key of the item at that index. */
private class ItemKey(private val key: (HubFile) -> Any, private val items: List<HubFile>) :
    (Int) -> Any? {
    /**
     * index must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
