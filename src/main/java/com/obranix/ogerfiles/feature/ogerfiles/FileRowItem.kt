/*
 * Renders the list row at index by passing FileRow that file and a callback that opens it.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obranix.ogerfiles.core.network.HubFile

/** One row of the downloads list. */
@Composable
private fun LazyItemScope.FileRowItem(
    items: List<HubFile>,
    index: Int,
    baseUrl: String,
    onOpen: (HubFile) -> Unit,
) {
    val file = items[index]
    // Keying remember on onOpen and file reuses one lambda until either of them changes.
    FileRow(file, baseUrl, remember(onOpen, file) { { onOpen(file) } })
}
