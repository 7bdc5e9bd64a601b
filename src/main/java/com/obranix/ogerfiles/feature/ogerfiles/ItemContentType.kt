package com.obranix.ogerfiles.feature.ogerfiles

import com.obranix.ogerfiles.core.network.HubFile

private class ItemContentType(private val contentType: (HubFile) -> Any?, private val items: List<HubFile>) :
    (Int) -> Any? {
    /**
     * Same index rule as ItemKey; the content type comes from the item at p1.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
