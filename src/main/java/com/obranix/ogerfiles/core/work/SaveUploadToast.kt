package com.obranix.ogerfiles.core.work

import androidx.work.WorkInfo

import com.obranix.ogerfiles.R

import java.util.UUID

// How long an upload may sit ENQUEUED on a validated network before it is reported as waiting.
const val SAVE_UPLOAD_ENQUEUED_GRACE_MILLIS = 3000L

/**
 * The toast to show for a save-upload request given its WorkManager state, or null when nothing
 * should be said yet.
 */
fun saveUploadToast(
    info: WorkInfo,
    networkValidated: Boolean,
    enqueuedForMillis: Long,
): Int? =
    when (info.state) {
        WorkInfo.State.SUCCEEDED ->
            when (info.outputData.getString(SaveUploadOutput.KEY_OUTCOME)) {
                SaveUploadOutput.UPLOADED -> R.string.games_saved_cloud
                SaveUploadOutput.CURRENT -> R.string.games_save_current
                // Any other outcome (e.g. local only) shows no toast.
                else -> null
            }
        WorkInfo.State.ENQUEUED -> {
            // A run that already happened, an unvalidated network, or reaching the grace period
            // counts as waiting. On a validated network with no attempts, 2999 ms gives no toast
            // and 3000 ms gives the retry toast.
            if (uploadIsWaiting(info, networkValidated, enqueuedForMillis)) R.string.games_save_offline_retry else null
        }
        else -> null
    }

/**
 * Null when workId is not in infos.
 */
fun saveUploadToast(
    infos: List<WorkInfo>,
    workId: UUID,
    networkValidated: Boolean,
    enqueuedForMillis: Long,
): Int? = infos.firstOrNull { it.id == workId }?.let { saveUploadToast(it, networkValidated, enqueuedForMillis) }

/** True once the upload has plainly stalled rather than merely not started yet. */
private fun uploadIsWaiting(
    info: WorkInfo,
    networkValidated: Boolean,
    enqueuedForMillis: Long,
): Boolean =
    info.runAttemptCount > 0 || !networkValidated || enqueuedForMillis >= SAVE_UPLOAD_ENQUEUED_GRACE_MILLIS
