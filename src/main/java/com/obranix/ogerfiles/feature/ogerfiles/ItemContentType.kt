package com.obranix.ogerfiles.feature.ogerfiles

import com.obranix.ogerfiles.core.network.HubFile

private class ItemContentType(private val contentType: (HubFile) -> Any?, private val items: List<HubFile>) :
    (Int) -> Any? {
    /**
     * Same index rule as ItemKey; the content type comes from the item at index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
