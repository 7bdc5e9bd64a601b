package com.obranix.ogerfiles.core.emulation

/** Why a finished attempt ended the way it did. */
enum class SaveUploadFinish {
    /** A newer save was sent to the cloud. */
    Uploaded,

    /** The cloud already held the latest save, nothing to send. */
    Current,

    /** The save stays on this device: nothing to send or a conflict with newer cloud progress. */
    LocalOnly,
}
