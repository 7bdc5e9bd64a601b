/*
 * Draws one entry of the Recents list as a Material3 ListItem. It takes the whole list and an
 * index, shows the file's name or an untitled fallback above a FileSummary, and sends row taps to
 * onOpen and info-button taps to onDetails.
 */
package com.obranix.ogerfiles.feature.recents

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.feature.ogerfiles.FileSummary
import com.obranix.ogerfiles.core.network.HubFile

/** One row of the Recents list: a tap opens the file, the info button its details. */
@Composable
fun RecentsItem(
    files: List<HubFile>,
    index: Int,
    onOpen: (HubFile) -> Unit,
    onDetails: (HubFile) -> Unit,
) {
    // The index must lie within files, or this throws an IndexOutOfBoundsException before anything
    // is drawn.
    val file = files[index]
    // The whole row is clickable, but the IconButton consumes its own taps, so the info button
    // calls only onDetails and never onOpen. The test tag takes the form "recent-<id>", which lets
    // tests find a given file's row.
    ListItem(
        headlineContent = { Text(file.fullName.ifBlank { stringResource(R.string.untitled) }) },
        supportingContent = { FileSummary(file) },
        trailingContent = {
            IconButton(onClick = { onDetails(file) }) {
                // Screen readers announce this description because the icon has no visible text.
                Icon(Icons.Outlined.Info, contentDescription = stringResource(R.string.details))
            }
        },
        modifier = Modifier
            .clickable { onOpen(file) }
            .testTag("recent-${file.id}"),
    )
}
