/*
 * Holds one game entry: its identity, display data, access flags, how it is launched, and optional
 * system, player, core, ROM and BIOS fields.
 */
package com.obranix.ogerfiles.feature.games

/**
 * Only id, slug and title must be given; every other field has a default, and launch starts as
 * GameLaunch.Web. Equality and copy cover every constructor property.
 */
data class Game(
    val id: String,
    val slug: String,
    val title: String,
    val categoryId: String? = null,
    val thumbnailUrl: String? = null,
    // optional members-only flag
    val membersOnly: Boolean = false,
    // mobile-friendly flag
    val mobileFriendly: Boolean = true,
    val aspect: AspectRatio? = null,
    // how this game is launched
    val launch: GameLaunch = GameLaunch.Web,
    val playPath: String = "",

    val system: String? = null,
    val player: String? = null,
    val core: String? = null,
    val romUrl: String? = null,
    val romFile: String? = null,
    val biosUrl: String? = null,
    val biosFile: String? = null,
)
