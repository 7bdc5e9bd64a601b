package com.obranix.ogerfiles.core.network

/**
 * A decoded game entry as used by the rest of the app.
 */
data class DecodedGame(
    val id: String,
    val slug: String,
    val title: String,
    val categoryId: String?,
    val categoryName: String?,
    val thumbnail: String?,
    val membersOnly: Boolean,
    val mobileFriendly: Boolean,
    val aspectWidth: Double?,
    val aspectHeight: Double?,
    val player: String?,
    val system: String?,
    val playPath: String?,
    /**
     * Optional launch fields; null when not provided.
     */
    val core: String? = null,
    val romUrl: String? = null,
    val romFile: String? = null,
    val biosUrl: String? = null,
    val biosFile: String? = null,
)
