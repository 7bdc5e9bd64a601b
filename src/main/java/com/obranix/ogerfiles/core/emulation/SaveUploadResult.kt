package com.obranix.ogerfiles.core.emulation

/** The outcome of one attempt at uploading the save. */
sealed class SaveUploadResult {
    data class Finished(val finish: SaveUploadFinish) : SaveUploadResult()
    /**
     * Retry means the policy allows another attempt; Failure means give up.
     */
    data object Retry : SaveUploadResult()
    data object Failure : SaveUploadResult()
}
