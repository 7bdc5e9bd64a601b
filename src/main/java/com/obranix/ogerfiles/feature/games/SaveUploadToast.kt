/*
 * Waits out the remaining delay, then publishes the save-upload toast for the given work item.
 */
package com.obranix.ogerfiles.feature.games

import android.os.SystemClock

import androidx.work.WorkInfo

import java.util.UUID

import kotlinx.coroutines.delay

internal suspend fun NativeEmulationActivity.watchSaveUploadToast(
    infos: List<WorkInfo>,
    workId: UUID,
    remaining: Long,
    watchedAt: Long,
) {
    delay(remaining)
    // watchedAt must come from elapsedRealtime as well, since elapsed time is measured on that
    // boot-based clock.
    publishSaveToast(infos, workId, SystemClock.elapsedRealtime() - watchedAt)
}
