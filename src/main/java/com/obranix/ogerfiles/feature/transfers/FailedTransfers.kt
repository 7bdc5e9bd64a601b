/*
 * Filters the transfer log down to its failed records and renders them as a titled column of rows,
 * each with a Retry button that passes its record to onRetry. When nothing has failed it emits
 * nothing at all, not even the heading.
 */
package com.obranix.ogerfiles.feature.transfers

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.work.TransferRecord

/**
 * The failed records of the transfer log, each with a Retry button; shows nothing while none has
 * failed.
 */
@Composable
fun FailedTransfers(
    records: List<TransferRecord>,
    onRetry: (TransferRecord) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The filter runs again on every composition, so a record that stops being failed drops out of
    // the list on the next recomposition.
    val failed = records.filter { it.failed() }
    // Returning here skips the Column entirely, so no empty heading takes up space.
    if (failed.isEmpty()) return
    Column(modifier = modifier) {
        // The section heading is indented 16dp horizontally to line up with the ListItem content
        // below it.
        Text(
            stringResource(R.string.transfer_failed),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleSmall,
        )
        // A plain loop, not a lazy list, so every failed row is composed at once inside the
        // Column.
        for (record in failed) {
            // A blank record name shows the untitled string. The tag takes the form
            // "transfer-<id>", which lets tests pick out one record's row.
            ListItem(
                headlineContent = { Text(record.name.ifBlank { stringResource(R.string.untitled) }) },
                supportingContent = { Text(record.kind) },
                trailingContent = {
                    TextButton(onClick = { onRetry(record) }) { Text(stringResource(R.string.retry)) }
                },
                modifier = Modifier.testTag("transfer-${record.id}"),
            )
        }
    }
}
