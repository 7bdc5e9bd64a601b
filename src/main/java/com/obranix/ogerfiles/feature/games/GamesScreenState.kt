package com.obranix.ogerfiles.feature.games

/**
 * Screen-level state for the Games tab. Sealed so every branch is handled exhaustively
 * and the [Ready] variant always carries a non-nullable [games] list.
 */
internal sealed interface GamesScreenState {
    /** Nothing to show yet. */
    data object Loading : GamesScreenState

    /** Loading failed; [message] describes why. */
    data class Failed(val message: String) : GamesScreenState

    /**
     * The catalog is loaded into memory, ready to filter and render. [games] is the visible list;
     * [hiddenCount] is how many were filtered out.
     */
    data class Ready(
        val categories: List<GameCategory>,
        val games: List<Game>,
        val hiddenCount: Int,
        val query: String,
        val selectedCategoryId: String?,
        val mobileFriendlyOnly: Boolean,
    ) : GamesScreenState {
        /**
         * Built anew on every read from games and hiddenCount, with nothing cached. As a body
         * property it is left out of the data class's equals, hashCode and copy.
         */
        val filtered: FilteredGames
            get() = FilteredGames(games, hiddenCount)
    }
}
