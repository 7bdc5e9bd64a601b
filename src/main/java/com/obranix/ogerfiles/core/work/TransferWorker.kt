package com.obranix.ogerfiles.core.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Transfer worker that completes immediately without doing any work. */
class TransferWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = Result.success()
}

// A transfer is retried up to MAX_TRANSFER_ATTEMPTS before it gives up.
internal const val MAX_TRANSFER_ATTEMPTS = 3

/**
 * Keys of the work input data. UploadWorker reads all of them except KEY_KIND and KEY_SLUG, and
 * writes KEY_PROGRESS.
 */
internal const val KEY_ID = "id"
internal const val KEY_KIND = "kind"
internal const val KEY_PATH = "path"
internal const val KEY_NAME = "name"
internal const val KEY_MIME = "mime"
internal const val KEY_FOLDER = "folder"
internal const val KEY_SLUG = "slug"
internal const val KEY_CATEGORY = "category"
internal const val KEY_VISIBILITY = "visibility"
internal const val KEY_TAGS = "tags"
internal const val KEY_CUSTOM_NAME = "custom_name"
/**
 * Progress data carries the raw fraction from 0 to 1, not a percentage.
 */
internal const val KEY_PROGRESS = "progress"

internal const val TRANSFER_TAG = "ogerfiles-transfer"
