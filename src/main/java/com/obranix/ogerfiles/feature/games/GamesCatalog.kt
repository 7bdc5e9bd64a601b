/*
 * Bundles the games with their categories as one loaded catalog.
 */
package com.obranix.ogerfiles.feature.games

data class GamesCatalog(
    val games: List<Game>,
    val categories: List<GameCategory>,
)
