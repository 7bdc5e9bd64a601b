/*
 * Value type describing one bundled component, with its target system, license and upstream.
 */
package com.obranix.ogerfiles.feature.about

data class CoreLicense(
    val id: String,
    val name: String,
    val system: String,
    val license: String,
    val upstream: String,
)
