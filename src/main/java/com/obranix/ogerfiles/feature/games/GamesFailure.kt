package com.obranix.ogerfiles.feature.games

/**
 * Holds either an HTTP status or a possibly null message.
 */
sealed interface GamesFailure {
    data class Http(val code: Int) : GamesFailure
    data class Text(val text: String?) : GamesFailure
}
