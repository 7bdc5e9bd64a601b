/*
 * Request body for a file update; every property is optional and defaults to null.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable data class FileUpdate(val filename: String? = null, val category: String? = null, val tags: String? = null, val visibility: String? = null)
