/*
 * Runs one download described by the input keys slug, name, mime and id: it opens an output slot,
 * streams the repository's bytes into it while reporting progress, then finishes the slot and
 * drops any log entry for that id. After the slot exists, every failure abandons it first, so no
 * partial file is left behind. Server errors and I/O errors retry until attempts run out; other
 * HTTP or runtime errors record a failed entry at once. Cancellation also abandons the slot, then
 * rethrows.
 */
package com.obranix.ogerfiles.core.work

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.files.safeFileName

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/** Streams a file to the public Downloads directory; failures are recorded in [TransferLog]. */
class DownloadWorker(
    context: Context,
    params: WorkerParameters,
    private val repository: FileRepository,
    private val log: TransferLog,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val slug = inputData.getString("slug").orEmpty()
        val fileName = safeFileName(inputData.getString("name").orEmpty())
        val mime = inputData.getString("mime").orEmpty().ifBlank { "application/octet-stream" }
        // Without an id input, the worker's own request id keys the log entry, so success and
        // failure touch the same record.
        val id = inputData.getString("id").orEmpty().ifBlank { this.id.toString() }

        // Nothing to fetch without a slug; fail at once.
        if (slug.isBlank()) {
            rememberFailure(id, fileName, mime, slug)
            return Result.failure()
        }

        val title = applicationContext.getString(R.string.transfer_downloading, fileName)
        // Reporting zero first shows progress and the foreground notification before the slot is
        // opened or any byte arrives.
        report(title, 0f)

        val slot =
            try {
                openSlot(fileName, mime)
            } catch (e: IOException) {
                // A slot that cannot be created fails without retry and leaves nothing to abandon.
                rememberFailure(id, fileName, mime, slug)
                return Result.failure()
            }

        return try {
            // `use` closes the stream before `finish`, so a MediaStore entry becomes visible only
            // after all bytes are flushed.
            slot.open().use { out ->
                repository.writeDownload(slug, out) { fraction -> report(title, fraction) }
            }
            slot.finish()
            log.remove(id)
            Result.success()
        } catch (e: HttpException) {
            slot.abandon()
            // For example, a 503 may retry, while a 404 fails at once.
            if (e.code() in 500..599) {
                againOrFail(id, fileName, mime, slug)
            } else {
                rememberFailure(id, fileName, mime, slug)
                Result.failure()
            }
        } catch (e: IOException) {
            slot.abandon()
            // The partial output is already deleted, so a retry writes a whole new file.
            againOrFail(id, fileName, mime, slug)
        } catch (e: CancellationException) {
            // A cancelled or stopped run drops its partial output too; a rerun starts in a new slot.
            slot.abandon()
            throw e
        } catch (e: RuntimeException) {
            // This catch must stay last: both HttpException and CancellationException are
            // RuntimeExceptions and would otherwise land here.
            slot.abandon()
            rememberFailure(id, fileName, mime, slug)
            Result.failure()
        }
    }

    /** Retries while attempts remain; otherwise records the failure. */
    private fun againOrFail(id: String, name: String, mime: String, slug: String): Result {
        // runAttemptCount starts at 0. If MAX_TRANSFER_ATTEMPTS were 3, runs 0 and 1 retry and run
        // 2 fails.
        if (runAttemptCount + 1 < MAX_TRANSFER_ATTEMPTS) return Result.retry()
        rememberFailure(id, name, mime, slug)
        return Result.failure()
    }

    /** Records the failed download in the transfer log. */
    private fun rememberFailure(id: String, name: String, mime: String, slug: String) {
        log.upsert(TransferRecord(id = id, kind = "download", name = name, mime = mime, slug = slug, status = "failed"))
    }

    private fun report(title: String, fraction: Float) {
        // For example, 0.456 gives 45 and 1.2 clamps to 100, while the progress data keeps the raw
        // fraction.
        val percent = (fraction * 100).toInt().coerceIn(0, 100)
        setProgressAsync(workDataOf("progress" to fraction))
        try {
            // Here `id` is the worker's id, not the log id, so every call updates the same
            // notification.
            setForegroundAsync(transferForegroundInfo(applicationContext, id.hashCode(), title, percent))
        } catch (e: Exception) {
            // Foreground promotion is best-effort.
        }
    }

    /** Create the download's output location — through MediaStore on API 29+, or a direct file below. */
    private fun openSlot(fileName: String, mime: String): DownloadSlot {
        // Q is API 29, where MediaStore replaces direct writes to the public directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return DownloadSlot.Media(applicationContext, insertDownload(fileName, mime))
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("Could not create Downloads")
        return DownloadSlot.Legacy(File(dir, fileName))
    }

    private fun insertDownload(fileName: String, mime: String): Uri {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // The pending flag hides the entry from other apps until Media.finish sets it back to
            // 0.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A null insert becomes an IOException, which doWork turns into an immediate failure.
        return applicationContext.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Could not create download")
    }
}
