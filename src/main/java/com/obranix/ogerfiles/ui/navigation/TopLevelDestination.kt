/*
 * Defines the bottom-bar tabs as enum entries that each carry a route, a label resource and an
 * icon. The navigation code can iterate entries to build the bar, and entry order is the order
 * shown.
 */
package com.obranix.ogerfiles.ui.navigation

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector
import com.obranix.ogerfiles.R

/**
 * The bottom-bar tabs, in bar order. Routes must differ from the "controls", "about" and
 * "licenses" sub-screens.
 */
enum class TopLevelDestination(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    /**
     * Each route string has to be unique among the tabs and the sub-screens, because navigation
     * picks a destination by matching the route.
     */
    OgerFiles("ogerfiles", R.string.tab_ogerfiles, Icons.Filled.Folder),
    /**
     * This route matches the "Recents" tab label that the sign-in tests wait for after signing in.
     */
    Recents("recents", R.string.tab_recents, Icons.Filled.History),
    Games("games", R.string.tab_games, Icons.Filled.SportsEsports),
    /**
     * The last entry, so it sits at the end of the bar.
     */
    More("more", R.string.tab_more, Icons.Filled.MoreHoriz),
}
