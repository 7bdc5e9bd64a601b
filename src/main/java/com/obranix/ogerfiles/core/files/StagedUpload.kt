package com.obranix.ogerfiles.core.files

import java.io.File

/** A local file staged for upload, with the [displayName] and [mime] type to send. */
data class StagedUpload(val file: File, val displayName: String, val mime: String)
