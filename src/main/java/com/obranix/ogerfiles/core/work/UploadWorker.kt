/*
 * Runs one file upload as a WorkManager coroutine job. It reads the file path and metadata from
 * the input data, checks them locally against upload options fetched from the repository, then
 * sends the file in chunks through the repository. A resumable session id is kept in shared
 * preferences under this work request's id, so a retried run can hand it back and continue the
 * same session. Failures are written to the transfer log as a failed upload record, and that entry
 * is removed on success. Progress is published both as work progress data and as a foreground
 * notification.
 */
package com.obranix.ogerfiles.core.work

import android.content.Context

import androidx.core.content.edit
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.files.UploadRejected
import com.obranix.ogerfiles.core.files.UploadRules

import java.io.File
import java.io.IOException

/** Background upload of a file via WorkManager. */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
    private val repository: FileRepository,
    private val log: TransferLog,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val input = inputData
        // A missing or blank KEY_ID falls back to the work request's own id, so the log record
        // always has a key.
        val id = input.getString(KEY_ID)?.takeIf { it.isNotBlank() } ?: this.id.toString()
        val path = input.getString(KEY_PATH).orEmpty()
        val file = File(path)
        val name = input.getString(KEY_NAME).orEmpty().ifBlank { file.name }
        val mime = input.getString(KEY_MIME).orEmpty()
        // Only a null category triggers the fallback, so a blank category is kept as is; with no
        // category and a blank folder the result is "misc".
        val category = input.getString(KEY_CATEGORY)
            ?: (input.getString(KEY_FOLDER)?.takeIf { it.isNotBlank() } ?: "misc")
        val visibility = input.getString(KEY_VISIBILITY).orEmpty().ifBlank { "public" }
        val tags = input.getString(KEY_TAGS).orEmpty()
        val customName = input.getString(KEY_CUSTOM_NAME).orEmpty()

        // A missing file fails at once without retry, since a later attempt could not find it
        // either.
        if (!file.exists()) {
            rememberFailure(
                id,
                name,
                mime,
                category,
                visibility,
                path,
            )
            return Result.failure()
        }

        val title = applicationContext.getString(R.string.transfer_uploading, name)
        report(title, 0f)

        return try {
            // An IOException from fetching options goes to the retry path like one from the upload
            // itself.
            val uploadLimits = repository.uploadOptions()
            val localProblem = UploadRules.problem(
                filename = name,
                size = file.length(),
                customName = customName,
                category = category,
                visibility = visibility,
                options = uploadLimits,
            )
            // A local rule violation is treated as permanent: it is logged as a failure and never
            // retried.
            if (localProblem != null) {
                rememberFailure(
                    id,
                    name,
                    mime,
                    category,
                    visibility,
                    path,
                )
                return Result.failure()
            }

            // On the first run the saved id is null; onUploadId stores the new session id right
            // away, so a retry after an IOException resumes instead of restarting.
            repository.sendChunkedUpload(
                file = file,
                filename = name,
                name = customName,
                category = category,
                visibility = visibility,
                tags = tags,
                existingUploadId = savedUploadId(),
                onUploadId = { saveUploadId(it) },
                onProgress = { report(title, it) },
            )
            // After success the session id, the local file and the log entry are all removed.
            clearUploadId()
            file.delete()
            log.remove(id)
            Result.success()
        } catch (e: UploadRejected) {
            // 5xx rejections count as transient and may retry. Any other status clears the saved
            // session and fails for good.
            if (e.status in 500..599) {
                againOrFail(id, name, mime, category, visibility, path)
            } else {
                clearUploadId()
                rememberFailure(
                    id,
                    name,
                    mime,
                    category,
                    visibility,
                    path,
                )
                Result.failure()
            }
        } catch (e: IOException) {
            againOrFail(id, name, mime, category, visibility, path)
        }
    }

    // The resumable-upload session id is stored under this work request's id.
    private fun savedUploadId(): String? {
        val preferences = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return preferences.getString(id.toString(), null)
    }

    private fun saveUploadId(uploadId: String) {
        applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putString(id.toString(), uploadId) }
    }

    private fun clearUploadId() {
        applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { remove(id.toString()) }
    }

    /**
     * runAttemptCount starts at 0, so with a limit of 3, runs 0 and 1 retry and run 2 records the
     * failure.
     */
    private fun againOrFail(
        recordId: String,
        name: String,
        mime: String,
        category: String,
        visibility: String,
        path: String,
    ) = if (runAttemptCount + 1 < MAX_TRANSFER_ATTEMPTS) {
        Result.retry()
    } else {
        rememberFailure(
            recordId,
            name,
            mime,
            category,
            visibility,
            path,
        )
        Result.failure()
    }

    private fun rememberFailure(
        recordId: String,
        name: String,
        mime: String,
        category: String,
        visibility: String,
        path: String,
    ) {
        log.upsert(
            TransferRecord(
                id = recordId,
                kind = "upload",
                path = path,
                name = name,
                mime = mime,
                folder = category,
                visibility = visibility,
                status = "failed",
            ),
        )
    }

    private fun report(title: String, fraction: Float) {
        // The percent is clamped for the notification, so 1.2 becomes 120 and then 100. The raw
        // fraction goes out as work progress unclamped.
        val percent = (fraction * 100).toInt().coerceIn(0, 100)
        setProgressAsync(workDataOf(KEY_PROGRESS to fraction))
        // Foreground promotion is best effort.
        try {
            // Using id.hashCode() as the notification id lets every progress report of one request
            // update the same notification.
            setForegroundAsync(transferForegroundInfo(applicationContext, id.hashCode(), title, percent))
        } catch (e: Exception) {
        }
    }

    private companion object {
        /** Storage name of the upload session ids. */
        const val PREFS = "ogerfiles_upload_sessions"
    }
}
