package com.obranix.ogerfiles.feature.games

/**
 * File-private; holds either an HTTP status or a possibly null message.
 */
private sealed interface GamesFailure {
    data class Http(val code: Int) : GamesFailure
    data class Text(val text: String?) : GamesFailure
}
