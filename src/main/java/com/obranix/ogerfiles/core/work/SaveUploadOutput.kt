/*
 * Turns a finished save upload into the WorkManager output data that saveUploadToast reads back
 * under KEY_OUTCOME.
 */
package com.obranix.ogerfiles.core.work

import androidx.work.Data
import androidx.work.workDataOf

import com.obranix.ogerfiles.core.emulation.SaveUploadFinish

object SaveUploadOutput {
    const val KEY_OUTCOME = "outcome"
    const val UPLOADED = "uploaded"
    const val CURRENT = "current"

    /** The WorkManager output data for a finished save upload. */
    fun data(finish: SaveUploadFinish): Data =
        when (finish) {
            SaveUploadFinish.Uploaded -> workDataOf(KEY_OUTCOME to UPLOADED)
            SaveUploadFinish.Current -> workDataOf(KEY_OUTCOME to CURRENT)
            // No outcome key is written here, so saveUploadToast finds null and shows no toast.
            SaveUploadFinish.LocalOnly -> Data.EMPTY
        }
}
