package com.obranix.ogerfiles.core.network

/** A decoded game category: its [id] and display [name]. */
data class DecodedCategory(
    val id: String,
    val name: String,
)
