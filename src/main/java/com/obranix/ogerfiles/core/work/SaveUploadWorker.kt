/*
 * Runs inside WorkManager. It reads the game id and file paths from input data, passes them to
 * SaveUpload.perform with the current attempt number, and maps the upload result to a WorkManager
 * Result.
 */
package com.obranix.ogerfiles.core.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.obranix.ogerfiles.core.emulation.SaveUpload
import com.obranix.ogerfiles.core.emulation.SaveUploadResult

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads one just-captured game save to the cloud via [SaveUpload], on WorkManager's
 * connected-network constraint with backoff, so it survives a process death and retries.
 */
class SaveUploadWorker(
    context: Context,
    params: WorkerParameters,
    private val upload: SaveUpload,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            val gameId = inputData.getString(SaveUploadScheduler.KEY_GAME_ID) ?: ""
            val savePath = inputData.getString(SaveUploadScheduler.KEY_SAVE_PATH) ?: ""
            val syncPath = inputData.getString(SaveUploadScheduler.KEY_SYNC_PATH) ?: ""
            // Missing or blank input can't improve on retry, so the work fails at once instead of
            // backing off.
            if (gameId.isBlank() || savePath.isBlank() || syncPath.isBlank()) {
                return@withContext Result.failure()
            }
            // runAttemptCount is 0 on the first run and grows by one on each retry.
            val result =
                upload.perform(
                    saveFile = File(savePath),
                    syncFile = File(syncPath),
                    gameId = gameId,
                    hadSaveFile = inputData.getBoolean(SaveUploadScheduler.KEY_HAD_SAVE, false),
                    attempt = runAttemptCount,
                )
            // Finished carries its outcome into output data for saveUploadToast. Retry triggers
            // the exponential backoff set by SaveUploadScheduler.
            when (result) {
                is SaveUploadResult.Finished -> Result.success(SaveUploadOutput.data(result.finish))
                SaveUploadResult.Retry -> Result.retry()
                SaveUploadResult.Failure -> Result.failure()
            }
        }
}
