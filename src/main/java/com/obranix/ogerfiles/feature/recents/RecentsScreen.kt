/*
 * Shows the hub's recent files and lets the user open one in a viewer or on a details page.
 * RecentsRoute owns all the state: a LaunchedEffect reloads the list whenever the limit, the
 * effective unlisted flag or a refresh counter changes, and stores the files, the server's allowed
 * limits and whether the unlisted toggle may be shown. The selected file and the viewing flag pick
 * one of three screens: the viewer, the details page or the list. Back presses step from viewer to
 * details to list. RecentsBrowser only renders what it is given and reports every change through
 * callbacks.
 */
package com.obranix.ogerfiles.feature.recents

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.files.RecentsLimits
import com.obranix.ogerfiles.core.files.ViewerKind
import com.obranix.ogerfiles.core.files.viewerKind
import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.core.work.TransferRecord
import com.obranix.ogerfiles.core.work.TransferScheduler
import com.obranix.ogerfiles.feature.ogerfiles.FileDetails
import com.obranix.ogerfiles.feature.ogerfiles.FileViewer
import com.obranix.ogerfiles.feature.transfers.FailedTransfers
import com.obranix.ogerfiles.ui.PlaceholderScreen
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.HttpException

/**
 * Shows only the static placeholder text for the tab and loads nothing.
 */
@Composable
fun RecentsScreen(modifier: Modifier = Modifier) {
    PlaceholderScreen(R.string.tab_recents, R.string.recents_placeholder, modifier)
}

@Composable
fun RecentsRoute(
    repository: FileRepository,
    baseUrl: String,
    okHttp: OkHttpClient,
    showUnlisted: Boolean,
    isAdmin: Boolean,
    limit: Int,
    onShowUnlistedChange: (Boolean) -> Unit,
    onLimitChange: (Int) -> Unit,
    scheduler: TransferScheduler? = null,
    failedTransfers: List<TransferRecord> = emptyList(),
    onRetry: (TransferRecord) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Only a key of the loading effect, so incrementing it reruns the load even when the limit and
    // the flag are unchanged.
    var refresh by remember { mutableIntStateOf(0) }
    var files by remember { mutableStateOf<List<HubFile>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf(false) }
    var allowedLimits by remember { mutableStateOf(RecentsLimits.allowed) }
    // Starts from isAdmin and is replaced by the server's answer after the first successful load.
    var canToggleUnlisted by remember { mutableStateOf(isAdmin) }
    var selected by remember { mutableStateOf<HubFile?>(null) }
    var viewing by remember { mutableStateOf(false) }
    // A non-admin never requests unlisted files: with isAdmin false and showUnlisted true this is
    // false.
    val effectiveUnlisted = isAdmin && showUnlisted

    // When any key changes, the running load is cancelled and a new one starts. allowedLimits is
    // not a key, so storing the server's list does not trigger another load.
    LaunchedEffect(limit, effectiveUnlisted, refresh) {
        loading = true
        error = false
        try {
            // The requested limit is first fitted to the current allowed list, so a stored value
            // the server no longer offers is not sent as is.
            val response = repository.loadRecents(
                limit = RecentsLimits.normalize(limit, allowedLimits),
                showUnlisted = effectiveUnlisted,
                allowed = allowedLimits,
            )
            files = response.files
            // An empty list from the server keeps the previous allowed limits.
            if (response.allowedLimits.isNotEmpty()) allowedLimits = response.allowedLimits
            canToggleUnlisted = response.canShowUnlisted
        } catch (_: IOException) {
            error = true
            files = emptyList()
        } catch (_: HttpException) {
            error = true
            files = emptyList()
        } finally {
            // Runs on success, on a caught failure and on cancellation, so the progress bar never
            // stays on.
            loading = false
        }
    }
    // Enabled only while a file is selected. The first back press leaves the viewer for the
    // details page, and the next one clears the selection.
    BackHandler(enabled = selected != null) {
        if (viewing) viewing = false else selected = null
    }
    // Copied into a local so the null check smart-casts, which the delegated property does not
    // allow.
    val current = selected
    if (current != null && viewing) {
        FileViewer(
            file = current,
            repository = repository,
            baseUrl = baseUrl,
            okHttp = okHttp,
            onBack = { viewing = false },
            modifier = modifier,
        )
    } else if (current != null) {
        // An update replaces only the selection; the list keeps the old entry until the next load.
        FileDetails(
            file = current,
            repository = repository,
            baseUrl = baseUrl,
            onBack = { selected = null },
            onOpenViewer = { viewing = true },
            onUpdated = { updated -> selected = updated },
            onDeleted = { selected = null },
            onDownload = scheduler?.let { transfers ->
                {
                    // The MIME type is always the generic binary type and is not taken from the
                    // file. The download action exists only when a scheduler is given; otherwise
                    // the callback is null.
                    val mime = "application/octet-stream"
                    transfers.enqueueDownload(current.id, current.fullName, mime)
                }
            },
            modifier = modifier,
        )
    } else {
        // Gets the same normalized limit that was requested, so the label matches the loaded list.
        // Opening a file goes straight to the viewer when viewerKind supports it, and otherwise to
        // details.
        RecentsBrowser(
            files = files,
            limit = RecentsLimits.normalize(limit, allowedLimits),
            allowedLimits = allowedLimits,
            showUnlisted = effectiveUnlisted,
            canToggleUnlisted = canToggleUnlisted,
            loading = loading,
            error = error,
            onLimitChange = onLimitChange,
            onShowUnlistedChange = onShowUnlistedChange,
            onRefresh = { refresh++ },
            onOpen = { file ->
                selected = file
                viewing = viewerKind(file) != ViewerKind.Unsupported
            },
            onDetails = { file ->
                selected = file
                viewing = false
            },
            failedTransfers = failedTransfers,
            onRetry = onRetry,
            modifier = modifier,
        )
    }
}

/**
 * Renders the list with a top bar holding the limit menu, the optional unlisted chip and a refresh
 * button. It keeps no state except whether the menu is open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentsBrowser(
    files: List<HubFile>,
    limit: Int,
    allowedLimits: List<Int>,
    showUnlisted: Boolean,
    canToggleUnlisted: Boolean,
    loading: Boolean,
    error: Boolean,
    onLimitChange: (Int) -> Unit,
    onShowUnlistedChange: (Boolean) -> Unit,
    onRefresh: () -> Unit,
    onOpen: (HubFile) -> Unit,
    onDetails: (HubFile) -> Unit,
    failedTransfers: List<TransferRecord> = emptyList(),
    onRetry: (TransferRecord) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Lives only in this composable, so the menu closes if the browser leaves composition.
    var limitMenu by remember { mutableStateOf(false) }
    Scaffold(
        modifier = modifier,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { },
                actions = {
                    TextButton(onClick = { limitMenu = true }) {
                        Text(stringResource(R.string.recents_limit, limit))
                    }
                    DropdownMenu(expanded = limitMenu, onDismissRequest = { limitMenu = false }) {
                        // Picking an option reports it and closes the menu; the list reloads once
                        // the parent passes the new limit back.
                        allowedLimits.forEach { option ->
                            DropdownMenuItem(text = { Text(option.toString()) }, onClick = { onLimitChange(option); limitMenu = false })
                        }
                    }
                    if (canToggleUnlisted) FilterChip(selected = showUnlisted, onClick = { onShowUnlistedChange(!showUnlisted) }, label = { })
                    IconButton(onClick = onRefresh) { }
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // The bar sits above any list already shown, so earlier results stay visible during a
            // reload.
            if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            FailedTransfers(failedTransfers, onRetry)
            when {
                // Checked before the empty case. While loading with no files, neither message
                // appears and only the progress bar and an empty list show.
                error && files.isEmpty() -> RecentsMessage(stringResource(R.string.recents_error))
                !loading && files.isEmpty() -> RecentsMessage(stringResource(R.string.recents_placeholder))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Items are keyed by id, or by full name when the id is blank.
                    items(files.size, key = { index -> files[index].let { file -> file.id.ifBlank { file.fullName } } }) { index ->
                        RecentsItem(files, index, onOpen, onDetails)
                    }
                }
            }
        }
    }
}

/**
 * Centres a single padded message in all the space it is given.
 */
@Composable
private fun RecentsMessage(text: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(text, modifier = Modifier.padding(24.dp), style = MaterialTheme.typography.bodyLarge)
}
