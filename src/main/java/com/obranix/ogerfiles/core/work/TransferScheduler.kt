/*
 * Enqueues upload and download transfers as WorkManager one-time requests. Each request carries a
 * fresh random id, its kind and string inputs, needs a connected network, backs off exponentially
 * from 30 seconds, and shares one tag. retry removes a logged record and re-enqueues it from the
 * stored fields.
 */
package com.obranix.ogerfiles.core.work

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.obranix.ogerfiles.core.files.safeFileName

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

class TransferScheduler(
    private val context: Context,
    private val log: TransferLog,
) {
    /**
     * Under KEEP, a new request is dropped while unique work with this name is still pending or
     * running. The request carries no input or constraints.
     */
    fun enqueuePlaceholder() {
        val request = OneTimeWorkRequest.Builder(TransferWorker::class.java).build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * A blank displayName falls back to the source file's name. The category is sent under both
     * the "category" and "folder" keys.
     */
    fun enqueueUpload(
        source: File,
        displayName: String,
        mime: String,
        category: String,
        visibility: String,
        tags: String = "",
        customName: String = "",
    ): UUID = enqueue(
        "upload",
        UploadWorker::class.java,
        "path" to source.absolutePath,
        "name" to (displayName.ifBlank { source.name }),
        "mime" to mime,
        "category" to category,
        "folder" to category,
        "visibility" to visibility,
        "tags" to tags,
        "custom_name" to customName,
    )

    /**
     * The display name passes through safeFileName before it is stored as input.
     */
    fun enqueueDownload(slug: String, displayName: String, mime: String): UUID =
        enqueue(
            "download",
            DownloadWorker::class.java,
            "slug" to slug,
            "name" to safeFileName(displayName),
            "mime" to mime,
        )

    /**
     * The record leaves the log before anything is enqueued, so an unknown kind removes it and
     * enqueues nothing. A retried upload uses empty tags and no custom name.
     */
    fun retry(record: TransferRecord) {
        log.remove(record.id)
        when (record.kind) {
            "upload" -> enqueueUpload(
                File(record.path),
                record.name,
                record.mime,
                record.folder.ifBlank { "misc" },
                record.visibility.ifBlank { "public" },
            )
            "download" -> enqueueDownload(record.slug, record.name, record.mime)
        }
    }

    private fun enqueue(
        kind: String,
        worker: Class<out CoroutineWorker>,
        vararg data: Pair<String, String>,
    ): UUID {
        // This input "id" is separate from request.id, which is the value returned to callers.
        val id = UUID.randomUUID().toString()
        val request = OneTimeWorkRequest.Builder(worker)
            .setInputData(
                workDataOf(
                    "id" to id,
                    "kind" to kind,
                    *data,
                ),
            )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("ogerfiles-transfer")
            .build()

        // This is plain, non-unique enqueueing, so each call starts its own transfer.
        WorkManager.getInstance(context).enqueue(request)
        return request.id
    }

    private companion object {
        const val UNIQUE_WORK = "ogerfiles-transfer"
    }
}
