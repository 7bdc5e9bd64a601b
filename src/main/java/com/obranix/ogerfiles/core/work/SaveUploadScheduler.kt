/*
 * Builds and enqueues the WorkManager request that runs SaveUploadWorker for one game's save. The
 * input keys defined here are read back by SaveUploadWorker, and the id that enqueue returns is
 * what saveUploadToast matches against WorkInfo. Requests share one unique work name per system
 * and game, so captures for the same game queue behind each other instead of running side by side.
 */
package com.obranix.ogerfiles.core.work

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

object SaveUploadScheduler {
    /**
     * SaveUploadWorker reads the game id, both paths and the had-save flag back through these same
     * constants.
     */
    const val KEY_GAME_ID = "game_id"
    const val KEY_SYSTEM = "system"
    const val KEY_SAVE_PATH = "save_path"
    const val KEY_SYNC_PATH = "sync_path"
    const val KEY_HAD_SAVE = "had_save"

    /**
     * With EXPONENTIAL, WorkManager roughly doubles the delay on each retry, starting from 30s and
     * going to about 60s, then 120s, and so on.
     */
    const val BACKOFF_SECONDS = 30L
    val backoffPolicy: BackoffPolicy = BackoffPolicy.EXPONENTIAL

    // APPEND_OR_REPLACE: a newer capture's request chains after a still-pending older one rather
    // than being dropped.
    val existingWorkPolicy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE

    /**
     * Keeps only letters, digits, '-' and '_' after lowercasing, so " Mega Drive!" becomes
     * "megadrive", and input with nothing left, such as "!!", becomes the fallback.
     */
    private fun uniqueNamePart(raw: String, fallback: String): String {
        val safe = raw.trim().lowercase().filter { it.isLetterOrDigit() || it == '-' || it == '_' }
        return safe.ifEmpty { fallback }
    }

    /**
     * For example, system "SNES" and game "Zelda 3" give "save-upload-snes-zelda3". Different ids
     * that clean to the same text share one queue.
     */
    fun uniqueName(system: String, gameId: String): String {
        val s = uniqueNamePart(system, fallback = "system")
        val g = uniqueNamePart(gameId, fallback = "game")
        return "save-upload-$s-$g"
    }

    fun constraints(): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /**
     * Builds (but does not enqueue) a save-upload request. Connected-network constrained with
     * exponential backoff starting at [BACKOFF_SECONDS].
     */
    fun request(
        gameId: String,
        system: String,
        savePath: String,
        syncPath: String,
        hadSaveFile: Boolean,
    ): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<SaveUploadWorker>()
            .setInputData(
                workDataOf(
                    KEY_GAME_ID to gameId,
                    KEY_SYSTEM to system,
                    KEY_SAVE_PATH to savePath,
                    KEY_SYNC_PATH to syncPath,
                    KEY_HAD_SAVE to hadSaveFile,
                ),
            )
            .setConstraints(constraints())
            .setBackoffCriteria(backoffPolicy, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .build()

    /**
     * Enqueues the upload for [gameId]'s newly-captured save as unique work per system and game.
     *
     * @return the enqueued work's id, for [saveUploadToast].
     */
    fun enqueue(
        context: Context,
        system: String,
        gameId: String,
        saveFile: File,
        syncFile: File,
        hadSaveFile: Boolean,
    ): UUID {
        val workRequest =
            request(
                gameId = gameId,
                system = system,
                savePath = saveFile.absolutePath,
                syncPath = syncFile.absolutePath,
                hadSaveFile = hadSaveFile,
            )
        WorkManager.getInstance(context).enqueueUniqueWork(uniqueName(system, gameId), existingWorkPolicy, workRequest)
        // The id is fixed when the request is built, so it is returned even when the request was
        // appended behind pending work.
        return workRequest.id
    }
}
