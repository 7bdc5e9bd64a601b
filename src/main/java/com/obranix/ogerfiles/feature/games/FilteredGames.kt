/*
 * Holds the games a filter keeps, plus how many it hid.
 */
package com.obranix.ogerfiles.feature.games

data class FilteredGames(
    val visible: List<Game>,
    val hiddenCount: Int,
) {
    /**
     * False when no games exist at all.
     */
    val isFilterEmpty: Boolean get() = visible.isEmpty() && hiddenCount > 0
    val showsHiddenHint: Boolean get() = visible.isNotEmpty() && hiddenCount > 0
}
