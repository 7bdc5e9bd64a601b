package com.obranix.ogerfiles.feature.games

/** A games catalog category: its [id] and display [name]. */
data class GameCategory(
    val id: String,
    val name: String,
)
