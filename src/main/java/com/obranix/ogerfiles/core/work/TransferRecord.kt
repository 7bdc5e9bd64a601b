/*
 * A serializable record of one transfer, holding its kind, source or target fields and status. Any
 * omitted field takes a default, and status defaults to "failed".
 */
package com.obranix.ogerfiles.core.work

import kotlinx.serialization.Serializable

@Serializable
data class TransferRecord(
    val id: String,
    val kind: String,
    val path: String = "",
    val name: String = "",
    val mime: String = "",
    val folder: String = "",
    val visibility: String = "visible",
    val slug: String = "",
    val status: String = "failed",
) {
    fun failed(): Boolean = status == "failed"
}
