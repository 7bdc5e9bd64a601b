/*
 * Shows a server-hosted file library as a Compose screen with search, filters, paging, file
 * details, a viewer and uploads. LibraryRoute holds all screen state and turns its parameters and
 * the search text into a DownloadsQuery. A LaunchedEffect keyed on that query runs loadFirst,
 * which calls fetchPage to pick the recents or paged files endpoint and writes the resulting
 * LoadedPage into the shared state. DownloadsBrowser only renders that state and reports user
 * actions back through callbacks, including the trailing-item trigger that asks for further pages.
 * Picking a document stages it through stagePickedUpload, opens a metadata dialog and hands the
 * file to the TransferScheduler on confirm.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.files.DownloadsFilter
import com.obranix.ogerfiles.core.files.DownloadsQuery
import com.obranix.ogerfiles.core.files.DownloadsRequest
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.files.FileSort
import com.obranix.ogerfiles.core.files.RecentsLimits
import com.obranix.ogerfiles.core.files.formatBytes
import com.obranix.ogerfiles.core.files.request
import com.obranix.ogerfiles.core.files.thumbnailLink
import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.core.work.TransferScheduler
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import retrofit2.HttpException

/** Loads the library for the current [DownloadsFilter] and shows the browser, file details, viewer and upload dialog. */
@Composable
fun LibraryRoute(
    repository: FileRepository,
    baseUrl: String,
    okHttp: OkHttpClient,
    signedIn: Boolean,
    isAdmin: Boolean,
    filter: DownloadsFilter,
    sort: FileSort,
    showUnlisted: Boolean,
    showUnlistedMine: Boolean,
    recentsLimit: Int,
    onFilterChange: (DownloadsFilter) -> Unit,
    onSortChange: (FileSort) -> Unit,
    onShowUnlistedChange: (Boolean) -> Unit,
    onShowUnlistedMineChange: (Boolean) -> Unit,
    onRecentsLimitChange: (Int) -> Unit,
    transfers: TransferScheduler? = null,
    canUpload: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // This scope belongs to the composition, so the refresh, load-more and upload-staging
    // coroutines launched from callbacks are cancelled when LibraryRoute leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Upload state: picked source file + metadata (category/name/visibility).
    val fileName = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the upload dialog further down; confirm, cancel and outside dismiss
    // all set it back to null, which closes the dialog.
    val pickedFile = remember { mutableStateOf<File?>(null) }
    // Category and visibility are free text that is never reset after an upload, so the next
    // dialog starts with the last values; blanks become "misc" and "public" only at confirm.
    val category = remember { mutableStateOf("misc") }
    val visibility = remember { mutableStateOf("public") }

    // A picked document is ignored when no transfer scheduler is present. The name and the copied
    // file are set together, so the dialog, which opens once pickedFile is set, already has the name.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null && transfers != null) {
            // Staging runs in a coroutine so the picker callback returns at once; its results
            // arrive later through the two state holders passed in.
            scope.launch {
                stagePickedUpload(context, uri, pickedFile, fileName)
            }
        }
    }

    // The search text is part of the query key below, so every edit re-runs the first-page load
    // and cancels any load still running for the old text.
    val searchQuery = remember { mutableStateOf("") }

    // The file list is replaced by loadFirst and extended through loadMorePage; details and delete
    // callbacks also patch it in place.
    val files = remember { mutableStateOf<List<HubFile>>(emptyList()) }
    // Starts true so the browser shows a spinner before the first load has begun.
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val canLoadMore = remember { mutableStateOf(false) }
    // Offset for the next page request, written by loadFirst from LoadedPage.nextOffset and passed
    // to loadMorePage.
    val nextOffset = remember { mutableIntStateOf(0) }

    // Capabilities reported by the server with the last downloads response.
    val serverCanShowUnlisted = remember { mutableStateOf<Boolean?>(null) }
    // Starts with the built-in RecentsLimits.allowed and is replaced only when a response carries
    // a non-empty list, so a server that sends none keeps these defaults.
    val allowedLimits = remember { mutableStateOf(RecentsLimits.allowed) }

    // selectedFile and overlay together choose which screen renders; Overlay.Viewer takes effect
    // only while a file is selected.
    val selectedFile = remember { mutableStateOf<HubFile?>(null) }
    val overlay = remember { mutableStateOf(Overlay.None) }

    // The Mine filter reads and writes its own unlisted flag, so turning unlisted on there leaves
    // the flag for the other filters unchanged.
    val effectiveShowUnlisted =
        if (filter == DownloadsFilter.Mine) showUnlistedMine else showUnlisted
    // Rebuilt on every recomposition from the parameters and the search text; it serves both as
    // the request description and as the LaunchedEffect key.
    val query = DownloadsQuery(
        filter = filter,
        sort = sort,
        recentsLimit = recentsLimit,
        showUnlisted = effectiveShowUnlisted,
        search = searchQuery.value,
        signedIn = signedIn,
        isAdmin = isAdmin,
    )

    // Any change of filter, sort, limit, unlisted flag, search text or session state gives a new
    // key, which cancels the running load and starts loadFirst again at offset 0.
    LaunchedEffect(query) {
        loadFirst(
            repository = repository,
            query = query,
            loading = loading,
            error = error,
            files = files,
            canLoadMore = canLoadMore,
            nextOffset = nextOffset,
            serverCanShowUnlisted = serverCanShowUnlisted,
            allowedLimits = allowedLimits,
        )
    }

    // Copied into a local val so the branches below can smart-cast it to non-null and the lambdas
    // capture the file shown in this composition.
    val selected = selectedFile.value
    when {
        // Must come before the next branch, since both need a selected file and only this one
        // checks for the viewer overlay.
        selected != null && overlay.value == Overlay.Viewer ->
            FileViewer(
                file = selected,
                baseUrl = baseUrl,
                onBack = { overlay.value = Overlay.Details },
                repository = repository,
                okHttp = okHttp,
                modifier = modifier,
            )

        // onUpdated swaps the matching entry by id so the list shows the edit after going back;
        // onDeleted removes the entry using the id captured in this composition.
        selected != null ->
            FileDetails(
                file = selected,
                baseUrl = baseUrl,
                onBack = {
                    selectedFile.value = null
                    overlay.value = Overlay.None
                },
                onOpenViewer = { overlay.value = Overlay.Viewer },
                onUpdated = { updated ->
                    selectedFile.value = updated
                    files.value = files.value.map { if (it.id == updated.id) updated else it }
                },
                onDeleted = {
                    files.value = files.value.filterNot { it.id == selected.id }
                    selectedFile.value = null
                    overlay.value = Overlay.None
                },
                repository = repository,
                modifier = modifier,
            )

        else ->
            DownloadsBrowser(
                title = stringResource(R.string.tab_ogerfiles),
                filters = DownloadsFilter.bar(signedIn),
                filter = filter,
                files = files.value,
                query = searchQuery.value,
                onQueryChange = { searchQuery.value = it },
                sort = query.effectiveSort,
                showSort = filter != DownloadsFilter.Recents,
                showUnlisted = query.effectiveShowUnlisted,
                canToggleUnlisted = query.canToggleUnlisted(serverCanShowUnlisted.value),
                recentsLimit = RecentsLimits.normalize(
                    recentsLimit,
                    allowedLimits.value,
                ),
                allowedLimits = allowedLimits.value,
                showRecentsLimit = filter == DownloadsFilter.Recents,
                loading = loading.value && files.value.isEmpty(),
                loadingMore = loadingMore.value,
                error = error.value?.let { _ -> stringResource(R.string.library_error) },
                baseUrl = baseUrl,
                onFilterChange = {
                    if (it != filter) {
                        // Choosing another filter also resets the sort to that filter's default;
                        // tapping the filter already selected does nothing.
                        onFilterChange(it)
                        onSortChange(it.defaultSort)
                    }
                },
                onSortChange = onSortChange,
                onShowUnlistedChange = {
                    if (filter == DownloadsFilter.Mine) onShowUnlistedMineChange(it)
                    else onShowUnlistedChange(it)
                },
                onRecentsLimitChange = onRecentsLimitChange,
                onRefresh = {
                    scope.launch {
                        // Runs in the screen scope rather than in the LaunchedEffect, so a later
                        // query change does not cancel it, and it uses the query as captured in
                        // this composition.
                        loadFirst(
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
                    }
                },
                onLoadMore = {
                    if (canLoadMore.value && !loadingMore.value && filter != DownloadsFilter.Recents) {
                        // Requests are skipped when the last page was short, a page is already
                        // loading, or the filter is Recents, whose page sets no further paging;
                        // the offset is read before launching so the request uses the value
                        // current at the call.
                        val offset = nextOffset.intValue
                        scope.launch {
                            // The loading flag, list, more flag and offset are passed in as state
                            // so the page result is written back to the same holders the browser
                            // reads.
                            loadMorePage(repository, query, offset, loadingMore, files, canLoadMore, nextOffset)
                        }
                    }
                },
                onOpen = {
                    selectedFile.value = it
                    overlay.value = Overlay.Details
                },
                onUpload = if (canUpload && transfers != null) {
                    { pickLauncher.launch(arrayOf("*/*")) }
                } else null,
                modifier = modifier,
            )
    }

    // The dialog exists only while a staged file is waiting and a scheduler is present; without a
    // scheduler the launcher ignores picks anyway.
    pickedFile.value?.let { pending ->
        if (transfers != null) {
            // At confirm a null name becomes "" and then, being blank, the staged file's name;
            // blank category or visibility become "misc" and "public", and clearing pickedFile
            // closes the dialog.
            AlertDialog(
                onDismissRequest = { pickedFile.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        val name = fileName.value.orEmpty().ifBlank { pending.name }
                        transfers.enqueueUpload(
                            pending,
                            name,
                            "",
                            category.value.ifBlank { "misc" },
                            visibility.value.ifBlank { "public" },
                        )
                        pickedFile.value = null
                    }) { Text("Upload") }
                },
                dismissButton = {
                    TextButton(onClick = { pickedFile.value = null }) { Text("Cancel") }
                },
                title = { Text("Upload file") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The picked name is shown read-only, so the dialog offers no way to
                        // rename the upload.
                        Text(fileName.value.orEmpty())
                        // Edits write straight into the remembered state, so they survive
                        // recomposition while the dialog is open.
                        OutlinedTextField(
                            value = category.value,
                            onValueChange = { category.value = it },
                            label = { Text("Category") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = visibility.value,
                            onValueChange = { visibility.value = it },
                            label = { Text("Visibility") },
                            singleLine = true,
                        )
                    }
                },
            )
        }
    }
}

/**
 * Common result of both endpoints so loadFirst can apply either one the same way; an empty
 * allowedLimits means the caller keeps the limits it already has.
 */
data class LoadedPage(
    val files: List<HubFile>,
    val more: Boolean,
    val nextOffset: Int,
    val canShowUnlisted: Boolean?,
    val allowedLimits: List<Int>,
)

/**
 * Loads offset 0 and replaces the whole list instead of appending to it. An IOException sets error
 * to "offline" and an HttpException sets it to "http", clearing the list in both cases;
 * LibraryRoute only checks error for null and shows one localized message. Other exceptions,
 * including coroutine cancellation, are not caught and propagate.
 */
suspend fun loadFirst(
    repository: FileRepository,
    query: DownloadsQuery,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    files: MutableState<List<HubFile>>,
    canLoadMore: MutableState<Boolean>,
    nextOffset: MutableIntState,
    serverCanShowUnlisted: MutableState<Boolean?>,
    allowedLimits: MutableState<List<Int>>,
) {
    /**
     * The old list stays in place while loading; the browser shows its spinner only when the list
     * is empty, so a refresh keeps the current rows visible.
     */
    loading.value = true
    error.value = null
    try {
        val page = fetchPage(repository, query, offset = 0)
        files.value = page.files
        canLoadMore.value = page.more
        nextOffset.intValue = page.nextOffset
        serverCanShowUnlisted.value = page.canShowUnlisted
        // The Files branch of fetchPage always reports an empty list, so switching from Recents to
        // another filter keeps the limits learned earlier.
        if (page.allowedLimits.isNotEmpty()) allowedLimits.value = page.allowedLimits
    } catch (e: IOException) {
        files.value = emptyList()
        error.value = "offline"
    } catch (e: HttpException) {
        files.value = emptyList()
        error.value = "http"
    } finally {
        // Runs on success, on a caught error and on cancellation, so the loading flag is always
        // cleared.
        loading.value = false
    }
}

/**
 * query.request(offset) decides which endpoint to call, and each branch maps its response into a
 * LoadedPage.
 */
suspend fun fetchPage(
    repository: FileRepository,
    query: DownloadsQuery,
    offset: Int,
): LoadedPage = when (val request = query.request(offset)) {
    is DownloadsRequest.Recents -> {
        // Recents always arrive as one page, so more is false and nextOffset is 0, which also
        // makes onLoadMore skip its request.
        val result = repository.loadRecents(request.limit, request.showUnlisted)
        LoadedPage(
            files = result.files,
            more = false,
            nextOffset = 0,
            canShowUnlisted = result.canShowUnlisted,
            allowedLimits = result.allowedLimits,
        )
    }

    is DownloadsRequest.Files -> {
        // The arguments are positional, so their order must match the repository signature.
        val result = repository.files(
            request.query,
            request.category,
            request.limit,
            request.offset,
            request.sort,
            request.showUnlisted,
            request.uploader,
        )
        // A full page is taken to mean there may be more: with limit 50 and offset 0, 50 results
        // give more = true and nextOffset = 50, while 37 results give more = false. The offset
        // advances by the limit, not by the number of files received.
        LoadedPage(
            files = result.files,
            more = result.files.size >= request.limit,
            nextOffset = request.offset + request.limit,
            canShowUnlisted = result.canShowUnlisted,
            allowedLimits = emptyList(),
        )
    }
}

/**
 * Filter bar, search box, sort / recents-limit / "Show unlisted" controls and a
 * lazily paged file list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadsBrowser(
    title: String,
    filters: List<DownloadsFilter>,
    filter: DownloadsFilter,
    files: List<HubFile>,
    query: String,
    onQueryChange: (String) -> Unit,
    sort: FileSort,
    showSort: Boolean,
    showUnlisted: Boolean,
    canToggleUnlisted: Boolean,
    recentsLimit: Int,
    allowedLimits: List<Int>,
    showRecentsLimit: Boolean,
    loading: Boolean,
    loadingMore: Boolean,
    error: String?,
    baseUrl: String,
    onFilterChange: (DownloadsFilter) -> Unit,
    onSortChange: (FileSort) -> Unit,
    onShowUnlistedChange: (Boolean) -> Unit,
    onRecentsLimitChange: (Int) -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (HubFile) -> Unit,
    onUpload: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The two menus are shown by local flags; each item click closes its menu before it reports
    // the choice.
    val sortMenuOpen = remember { mutableStateOf(false) }
    val limitMenuOpen = remember { mutableStateOf(false) }
    // contentWindowInsets is set to zero, so this Scaffold adds no system-bar padding of its own.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                actions = {
                    if (onUpload != null) {
                        TextButton(onClick = onUpload) { Text("Upload") }
                    }
                    TextButton(onClick = onRefresh) { Text("Refresh") }
                },
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Scrolls sideways so a long filter bar stays on one line instead of wrapping.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (option in filters) {
                    // Each chip is tagged with its filter id, so tests can find a chip by that id.
                    FilterChip(
                        selected = option == filter,
                        onClick = { onFilterChange(option) },
                        label = { Text(option.label) },
                        modifier = Modifier.testTag("filter-${option.id}"),
                    )
                }
            }

            // Search is hidden for Recents, but the text stays in LibraryRoute's state and shows
            // up again when the user leaves Recents.
            if (filter != DownloadsFilter.Recents) {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .testTag("library-search"),
                    label = { Text("Search") },
                    singleLine = true,
                )
            }

            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Sort controls are hidden for Recents, and LibraryRoute passes the query's
                // effective sort instead of the raw parameter.
                if (showSort) {
                    TextButton(
                        onClick = { sortMenuOpen.value = true },
                        modifier = Modifier.testTag("sort"),
                    ) { Text(sort.label) }
                    DropdownMenu(
                        expanded = sortMenuOpen.value,
                        onDismissRequest = { sortMenuOpen.value = false },
                    ) {
                        // Every FileSort entry is offered for every filter that shows sorting.
                        for (option in FileSort.entries) {
                            DropdownMenuItem(
                                text = { Text(option.label) },
                                onClick = {
                                    sortMenuOpen.value = false
                                    onSortChange(option)
                                },
                            )
                        }
                    }
                }

                // The label shows the limit after RecentsLimits.normalize has applied it against
                // the allowed list.
                if (showRecentsLimit) {
                    TextButton(
                        onClick = { limitMenuOpen.value = true },
                        modifier = Modifier.testTag("recents-limit"),
                    ) { Text(stringResource(R.string.items_shown, recentsLimit)) }
                    DropdownMenu(
                        expanded = limitMenuOpen.value,
                        onDismissRequest = { limitMenuOpen.value = false },
                    ) {
                        // Options come from the server's last non-empty list or from the built-in
                        // defaults.
                        for (option in allowedLimits) {
                            DropdownMenuItem(
                                text = { Text(option.toString()) },
                                onClick = {
                                    limitMenuOpen.value = false
                                    onRecentsLimitChange(option)
                                },
                            )
                        }
                    }
                }

                // The chip appears only when the query allows toggling given the capability the
                // server reported; it sends the inverse of the current flag.
                if (canToggleUnlisted) {
                    FilterChip(
                        selected = showUnlisted,
                        onClick = { onShowUnlistedChange(!showUnlisted) },
                        label = { Text("Show unlisted") },
                        modifier = Modifier.testTag("show-unlisted"),
                    )
                }
            }

            when {
                // This flag is already true only while loading with an empty list, so reloads over
                // existing rows skip the spinner.
                loading -> Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }

                // An error is shown only over an empty list; loadFirst clears the list on every
                // caught failure, so its errors always reach this branch.
                error != null && files.isEmpty() ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(error)
                            TextButton(onClick = onRefresh) { Text("Retry") }
                        }
                    }

                // An empty list with no error and no loading shows the no-files text.
                files.isEmpty() ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) { Text(stringResource(R.string.no_files)) }

                else ->
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("file-list"),
                        contentPadding = PaddingValues(bottom = 24.dp),
                    ) {
                        // Rows are keyed by file id, which Compose requires to be unique within
                        // the list.
                        items(files, key = { it.id }) { hubFile ->
                            FileRow(hubFile, baseUrl, onClick = { onOpen(hubFile) })
                        }
                        if (loadingMore) {
                            // A spinner row is appended after the files while a further page is
                            // loading.
                            item { CircularProgressIndicator() }
                        }
                        if (files.isNotEmpty()) {
                            // Asks for the next page whenever the list grows and this trailing item is composed.
                            item {
                                // Keyed on the list size, so the effect fires once per size; if a
                                // page adds no rows, no new request starts until the size changes.
                                LaunchedEffect(files.size) { onLoadMore() }
                            }
                        }
                    }
            }
        }
    }
}

/** A file row's second line: category, size and, unless publicly listed, the visibility. */
@Composable
fun FileSummary(file: HubFile) {
    // Empty parts are dropped before joining, so a publicly listed file with no size shows only
    // its category, without a stray separator.
    Text(
        listOf(
            file.category,
            file.size?.let { formatBytes(it) }.orEmpty(),
            if (!file.isPubliclyListed) file.visibilityDisplayName else "",
        ).filter { it.isNotBlank() }.joinToString(" · "),
    )
}

/**
 * One list row with the file name, or the untitled text when the name is blank, and its summary;
 * clicks open the details through the callback.
 */
@Composable
fun FileRow(
    file: HubFile,
    baseUrl: String,
    onClick: () -> Unit,
) {
    // A null link selects the type icon instead of a remote image.
    val thumb = file.thumbnailLink(baseUrl)
    ListItem(
        headlineContent = { Text(file.fullName.ifBlank { stringResource(R.string.untitled) }) },
        supportingContent = { FileSummary(file) },
        leadingContent = {
            // Thumbnail when the file has one, otherwise an icon for its type.
            if (thumb != null) {
                // The thumbnail is cropped to a fixed 48 dp square so rows keep the same height.
                AsyncImage(
                    model = thumb,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(rowIcon(file), contentDescription = null)
            }
        },
        modifier = Modifier
            .clickable(onClick = onClick)
            .testTag("file-${file.id}"),
    )
}

/**
 * The first matching flag wins, so a file marked as both image and video gets the image icon.
 */
private fun rowIcon(file: HubFile): ImageVector = when {
    file.isImage -> Icons.Filled.Image
    file.isVideo -> Icons.Filled.Movie
    file.isAudio -> Icons.Filled.Audiotrack
    else -> Icons.AutoMirrored.Filled.InsertDriveFile
}
