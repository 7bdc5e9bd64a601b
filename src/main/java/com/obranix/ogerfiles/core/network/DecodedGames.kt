package com.obranix.ogerfiles.core.network

/** Result of a game-list decode: the games plus their categories. */
data class DecodedGames(
    val games: List<DecodedGame>,
    val categories: List<DecodedCategory>,
)
