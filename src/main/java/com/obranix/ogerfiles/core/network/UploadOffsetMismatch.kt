/*
 * Holds the error text and the server-reported received count from an offset-mismatch reply, both
 * empty by default.
 */
package com.obranix.ogerfiles.core.network

data class UploadOffsetMismatch(val error: String = "", val received: Long? = null)
