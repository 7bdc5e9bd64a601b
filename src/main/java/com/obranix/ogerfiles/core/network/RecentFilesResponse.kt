/*
 * Carries one list of recent hub files plus the page limit and unlisted-visibility options,
 * decoded by a custom lenient serializer.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

@Serializable(with = RecentFilesResponseSerializer::class)
data class RecentFilesResponse(
    val files: List<HubFile> = emptyList(),
    val limit: Int = 10,
    val showUnlisted: Boolean = false,
    val canShowUnlisted: Boolean = false,
    val defaultLimit: Int = 10,
    val allowedLimits: List<Int> = listOf(5, 10, 20, 50, 100),
)
