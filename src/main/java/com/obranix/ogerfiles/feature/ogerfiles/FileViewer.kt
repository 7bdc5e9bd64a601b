package com.obranix.ogerfiles.feature.ogerfiles

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.SurfaceView
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil3.compose.AsyncImage
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.files.PlaybackTarget
import com.obranix.ogerfiles.core.files.ViewerKind
import com.obranix.ogerfiles.core.files.downloadLink
import com.obranix.ogerfiles.core.files.formatBytes
import com.obranix.ogerfiles.core.files.playbackTarget
import com.obranix.ogerfiles.core.files.safeFileName
import com.obranix.ogerfiles.core.files.viewerKind
import com.obranix.ogerfiles.core.network.FileUpdate
import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.core.network.resolveAgainstBase
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Shows the file by its [ViewerKind]: images through Coil, text and PDF from a copy in the cache,
 * audio and video in an ExoPlayer; the top bar shares, copies the link and opens with another app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileViewer(
    file: HubFile,
    baseUrl: String,
    repository: FileRepository,
    okHttp: OkHttpClient,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val kind = viewerKind(file)
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        ?: "application/octet-stream"

    var preparing by remember { mutableStateOf(false) }
    var text by remember(file.id) { mutableStateOf<String?>(null) }
    var pages by remember(file.id) { mutableStateOf<List<Bitmap>?>(null) }
    var tooLarge by remember(file.id) { mutableStateOf(false) }
    var failed by remember(file.id) { mutableStateOf(false) }

    // Share and open with hand a fresh copy in the cache to the other app; the button shows
    // "Preparing…" until the download is done.
    val handOutAs: (String) -> Unit = { action ->
        if (!preparing) {
            preparing = true
            scope.launch {
                runCatching { downloadToCache(context, repository, file) }
                    .onSuccess { local -> handOut(context, local, mime, action) }
                    .onFailure { Toast.makeText(context, R.string.viewer_failed, Toast.LENGTH_SHORT).show() }
                preparing = false
            }
        }
    }

    // Text and PDF are read from a downloaded copy; a text file over the limit is not fetched.
    LaunchedEffect(file.id) {
        runCatching {
            when (kind) {
                ViewerKind.Text ->
                    if ((file.size ?: 0L) > TEXT_PREVIEW_LIMIT) {
                        tooLarge = true
                    } else {
                        val local = downloadToCache(context, repository, file)
                        if (local.length() > TEXT_PREVIEW_LIMIT) tooLarge = true
                        else text = loadTextPreview(local)
                    }
                ViewerKind.Pdf -> pages = renderPdfPages(downloadToCache(context, repository, file))
                else -> Unit
            }
        }.onFailure { failed = true }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(file.fullName.ifBlank { stringResource(R.string.untitled) }, maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = FileViewerSlots.backIcon)
                },
                actions = {
                    TextButton(
                        onClick = { clipboard.setText(AnnotatedString(file.link(baseUrl))) },
                        content = FileViewerSlots.copyLinkButtonText,
                    )
                    if (preparing) {
                        TextButton(
                            onClick = {},
                            enabled = false,
                            content = FileViewerSlots.prepareShareButtonText,
                        )
                    } else {
                        IconButton(
                            onClick = { handOutAs(Intent.ACTION_SEND) },
                            content = FileViewerSlots.shareIcon,
                        )
                    }
                    IconButton(
                        onClick = { handOutAs(Intent.ACTION_VIEW) },
                        enabled = !preparing,
                        content = FileViewerSlots.openWithIcon,
                    )
                },
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            val shownText = text
            val shownPages = pages
            when {
                failed -> Text(stringResource(R.string.viewer_failed))
                kind == ViewerKind.Image -> AsyncImage(
                    model = file.downloadLink(baseUrl),
                    contentDescription = file.fullName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                kind == ViewerKind.Audio || kind == ViewerKind.Video ->
                    MediaPlayer(file.playbackTarget(baseUrl), okHttp, video = kind == ViewerKind.Video)
                kind == ViewerKind.Unsupported ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.viewer_unsupported), modifier = Modifier.padding(24.dp))
                        Button(onClick = { handOutAs(Intent.ACTION_VIEW) }, enabled = !preparing) {
                            Text(stringResource(R.string.open_with))
                        }
                    }
                tooLarge -> Text(stringResource(R.string.text_too_large), modifier = Modifier.padding(24.dp))
                shownText != null -> Text(
                    shownText,
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    fontFamily = FontFamily.Monospace,
                )
                shownPages != null -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(shownPages) { page ->
                        Image(
                            page.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                }
                else -> CircularProgressIndicator()
            }
        }
    }
}

/**
 * An ExoPlayer on [target], released when it leaves composition. A target that needs
 * authentication is fetched through [okHttp], which carries the session token.
 */
@androidx.annotation.OptIn(UnstableApi::class)
@Composable
private fun MediaPlayer(target: PlaybackTarget, okHttp: OkHttpClient, video: Boolean) {
    val context = LocalContext.current
    val player = remember(target) {
        val builder = ExoPlayer.Builder(context)
        if (target.authenticated) {
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(DataSource.Factory { OkHttpDataSource(okHttp) }))
        }
        builder.build().apply {
            setMediaItem(MediaItem.fromUri(target.url))
            prepare()
        }
    }
    DisposableEffect(player) { MediaPlayerDisposable(player) }
    var playing by remember(player) { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (video) {
            AndroidView(
                factory = { SurfaceView(it).also { view -> player.setVideoSurfaceView(view) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
            )
        }
        IconButton(onClick = {
            playing = !playing
            player.playWhenReady = playing
        }) {
            if (playing) Icon(Icons.Filled.Pause, contentDescription = null)
            else Icon(Icons.Filled.PlayArrow, contentDescription = stringResource(R.string.play))
        }
    }
}

/** Reads media over [okHttp], asking for the requested byte range. */
@androidx.annotation.OptIn(UnstableApi::class)
private class OkHttpDataSource(private val okHttp: OkHttpClient) : BaseDataSource(true) {
    private var uri: Uri? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var remaining = C.LENGTH_UNSET.toLong()
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val end = if (dataSpec.length == C.LENGTH_UNSET.toLong()) "" else "${dataSpec.position + dataSpec.length - 1}"
        val request = Request.Builder()
            .url(dataSpec.uri.toString())
            .header("Range", "bytes=${dataSpec.position}-$end")
            .build()
        val result = okHttp.newCall(request).execute()
        response = result
        if (!result.isSuccessful) throw IOException("Stream failed (${result.code})")
        val input = result.body.byteStream()
        // A server that ignores the range answers 200 with the whole file, so skip to the position.
        if (result.code == 200) {
            var skipped = 0L
            while (skipped < dataSpec.position) {
                val count = input.skip(dataSpec.position - skipped)
                if (count <= 0) throw IOException("Stream ended early")
                skipped += count
            }
        }
        stream = input
        val length = result.body.contentLength()
        remaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            length < 0 -> C.LENGTH_UNSET.toLong()
            result.code == 200 -> length - dataSpec.position
            else -> length
        }
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val wanted = if (remaining == C.LENGTH_UNSET.toLong()) length else minOf(remaining, length.toLong()).toInt()
        val count = stream!!.read(buffer, offset, wanted)
        if (count < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET.toLong()) remaining -= count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        stream = null
        response?.close()
        response = null
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}

/** The shareable link: the server's share URL when it gave one, else the download link. */
private fun HubFile.link(baseUrl: String): String =
    shareUrl?.takeIf { it.isNotBlank() }?.let { resolveAgainstBase(baseUrl, it) } ?: downloadLink(baseUrl)

/** Downloads the file into the cache directory, which the manifest's FileProvider hands out. */
private suspend fun downloadToCache(context: Context, repository: FileRepository, file: HubFile): File {
    val destination = File(context.cacheDir, "files/${safeFileName(file.id)}/${safeFileName(file.fullName)}")
    repository.saveDownload(file.id, destination)
    return destination
}

/** Offers [local] to other apps: [Intent.ACTION_SEND] shares it, [Intent.ACTION_VIEW] opens it. */
private fun handOut(context: Context, local: File, mime: String, action: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", local)
    val intent = Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (action == Intent.ACTION_SEND) intent.setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
    else intent.setDataAndType(uri, mime)
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * The file's details with Open, Download (when [onDownload] is given), Edit details and Delete.
 * [onUpdated] gets the file after any saved edit, and [onDeleted] runs after a delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileDetails(
    file: HubFile,
    baseUrl: String,
    repository: FileRepository,
    onBack: () -> Unit,
    onOpenViewer: () -> Unit = {},
    onUpdated: (HubFile) -> Unit = {},
    onDeleted: () -> Unit = {},
    onDownload: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val current = remember(file.id) { mutableStateOf(file) }
    val failure = remember(file.id) { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    // The list row may lack the edit flag and stream fields, so the full record is fetched; a
    // failed fetch keeps the row's data.
    LaunchedEffect(file.id) {
        runCatching { repository.file(file.id) }
            .onSuccess { loaded -> current.value = loaded.keepingDetails(current.value) }
    }

    val shown = current.value
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.details)) },
                navigationIcon = {
                    IconButton(onClick = onBack, content = FileViewerSlots.backIcon)
                },
            )
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                shown.fullName.ifBlank { stringResource(R.string.untitled) },
                style = MaterialTheme.typography.titleLarge,
            )
            shown.uploaderDisplayName?.let { Text(stringResource(R.string.uploaded_by, it)) }
            DetailRow(R.string.detail_kind, stringResource(kindLabel(viewerKind(shown))))
            if (shown.extension.isNotBlank()) DetailRow(R.string.detail_type, shown.extension.uppercase())
            shown.size?.let { DetailRow(R.string.detail_size, formatBytes(it)) }
            shown.dateUploaded?.let { DetailRow(R.string.detail_modified, it) }
            DetailRow(R.string.category, shown.category)
            if (shown.tags.isNotBlank()) DetailRow(R.string.tags, shown.tags)
            DetailRow(R.string.detail_visibility, shown.visibilityDisplayName)
            if (!shown.isPubliclyListed) DetailRow(R.string.detail_hidden, stringResource(R.string.yes))
            DetailRow(R.string.detail_id, shown.id)

            when (failure.value) {
                "edit" -> Text("Could not save the changes.", color = MaterialTheme.colorScheme.error)
                "delete" -> Text("Could not delete the file.", color = MaterialTheme.colorScheme.error)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpenViewer) { Text(stringResource(R.string.open)) }
                if (onDownload != null) {
                    OutlinedButton(onClick = onDownload, content = FileViewerSlots.downloadButtonText)
                }
            }
            // Hidden only when the server says the user may not change this file.
            if (shown.canEdit != false) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = { editing = true },
                        content = FileViewerSlots.editDetailsButtonText,
                    )
                    OutlinedButton(
                        onClick = { confirmDelete = true },
                        content = FileViewerSlots.deleteFileButtonText,
                    )
                }
            }
        }
    }

    if (editing) {
        val name = remember { mutableStateOf(shown.filename) }
        val category = remember { mutableStateOf(shown.category) }
        val tags = remember { mutableStateOf(shown.tags) }
        val visibility = remember { mutableStateOf(shown.visibility) }
        AlertDialog(
            onDismissRequest = { editing = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        editing = false
                        failure.value = null
                        // Only the fields that changed are sent.
                        val update = FileUpdate(
                            filename = name.value.trim().takeIf { it != shown.filename },
                            category = category.value.trim().takeIf { it != shown.category },
                            tags = tags.value.trim().takeIf { it != shown.tags },
                            visibility = visibility.value.trim().takeIf { it != shown.visibility },
                        )
                        scope.launch { updateFile(repository, current, update, onUpdated, failure) }
                    },
                    content = FileViewerSlots.editSaveButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { editing = false },
                    content = FileViewerSlots.editCancelButtonText,
                )
            },
            title = FileViewerSlots.editDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = FileViewerSlots.fileNameLabel,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = category.value,
                        onValueChange = { category.value = it },
                        label = { Text(stringResource(R.string.category)) },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = tags.value,
                        onValueChange = { tags.value = it },
                        label = FileViewerSlots.tagsLabel,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = visibility.value,
                        onValueChange = { visibility.value = it },
                        label = { Text(stringResource(R.string.detail_visibility)) },
                        singleLine = true,
                    )
                }
            },
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmDelete = false
                        failure.value = null
                        scope.launch { deleteFile(repository, current, onDeleted, failure) }
                    },
                    content = FileViewerSlots.deleteConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmDelete = false },
                    content = FileViewerSlots.deleteCancelButtonText,
                )
            },
            title = FileViewerSlots.deleteDialogTitle,
            text = FileViewerSlots.deleteDialogText,
        )
    }
}

@Composable
private fun DetailRow(label: Int, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(label), style = MaterialTheme.typography.labelLarge)
        Text(value)
    }
}

private fun kindLabel(kind: ViewerKind): Int = when (kind) {
    ViewerKind.Image -> R.string.kind_image
    ViewerKind.Video -> R.string.kind_video
    ViewerKind.Audio -> R.string.kind_audio
    ViewerKind.Text -> R.string.kind_text
    ViewerKind.Pdf -> R.string.kind_pdf
    ViewerKind.Unsupported -> R.string.kind_file
}
