package com.obranix.ogerfiles.feature.games

/** A game's source aspect ratio, e.g. 16 by 9. */
data class AspectRatio(
    val width: Double,
    val height: Double,
)
