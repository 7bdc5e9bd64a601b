package com.obranix.ogerfiles.core.files

import java.io.IOException

/** Upload rejection with HTTP status and detail message. */
class UploadRejected(val status: Int, message: String) : IOException(message)
