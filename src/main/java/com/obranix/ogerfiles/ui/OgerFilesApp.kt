/*
 * Builds the app's root UI: a Scaffold with a bottom navigation bar for every TopLevelDestination,
 * and a NavHost body that maps each route to its screen. The highlighted tab is worked out from
 * the current back stack entry's route, so the selection always follows navigation and needs no
 * separate state. Tab taps navigate with saved and restored state. The More and About screens push
 * the "controls", "about" and "licenses" routes on top of the stack. The optional library and
 * recents slots replace the default screens of their tabs.
 */
package com.obranix.ogerfiles.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.obranix.ogerfiles.core.data.ThemeMode
import com.obranix.ogerfiles.feature.about.AboutScreen
import com.obranix.ogerfiles.feature.about.LicensesScreen
import com.obranix.ogerfiles.feature.games.ControlSettingsScreen
import com.obranix.ogerfiles.feature.games.GamesRoute
import com.obranix.ogerfiles.feature.more.MoreScreen
import com.obranix.ogerfiles.feature.ogerfiles.OgerFilesScreen
import com.obranix.ogerfiles.feature.recents.RecentsScreen
import com.obranix.ogerfiles.ui.navigation.TopLevelDestination

@Composable
fun OgerFilesApp(
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    versionName: String,
    versionCode: Int,
    onLogout: (() -> Unit)? = null,
    library: (@Composable () -> Unit)? = null,
    recents: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val navController = rememberNavController()
    // Reading the state's value here makes this composable recompose on every back stack change.
    // The entry is null until the NavHost has set up its graph.
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentRoute = backStackEntry?.destination?.route

    // Sub-screens reached from "More" keep the More tab selected.
    val current =
        if (currentRoute == "controls" || currentRoute == "about" || currentRoute == "licenses") {
            TopLevelDestination.More
        } else {
            // A null or unmatched route selects OgerFiles, the start destination. A new sub-screen
            // route that is missing from the check above would therefore highlight OgerFiles
            // instead of More.
            TopLevelDestination.entries.firstOrNull { it.route == currentRoute } ?: TopLevelDestination.OgerFiles
        }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar(
                windowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            ) {
                TopLevelDestination.entries.forEach { destination ->
                    val label = stringResource(destination.labelRes)
                    NavigationBarItem(
                        selected = current == destination,
                        onClick = {
                            navController.navigate(destination.route) {
                                // Popping back to the start destination keeps at most the start
                                // entry plus one tab on the stack. It saves the popped tab's state
                                // so that restoreState can bring it back later.
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                                // Tapping the already selected tab reuses its top entry instead of
                                // stacking a duplicate.
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(label) },
                        alwaysShowLabel = true,
                    )
                }
            }
        },
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = TopLevelDestination.OgerFiles.route,
            modifier =
                Modifier
                    .padding(innerPadding)
                    .consumeWindowInsets(innerPadding),
        ) {
            // invoke() on a non-null slot returns Unit, so the elvis operator falls back to
            // OgerFilesScreen only when library is null.
            composable(TopLevelDestination.OgerFiles.route) {
                library?.invoke() ?: OgerFilesScreen()
            }
            composable(TopLevelDestination.Recents.route) { recents?.invoke() ?: RecentsScreen() }
            composable(TopLevelDestination.Games.route) { GamesRoute(LocalAppContainer.current) }
            composable(TopLevelDestination.More.route) {
                // These callbacks navigate without popUpTo, so the sub-screen stacks above More
                // and Back returns to it.
                MoreScreen(
                    themeMode = themeMode,
                    onThemeModeChange = onThemeModeChange,
                    onOpenAbout = { navController.navigate("about") },
                    onOpenControls = { navController.navigate("controls") },
                    onLogout = onLogout,
                )
            }
            composable("controls") {
                ControlSettingsScreen()
            }
            // The licenses route is pushed above "about", so Back from licenses returns to About
            // and then to More.
            composable("about") {
                AboutScreen(
                    versionName = versionName,
                    versionCode = versionCode,
                    onLicensesClick = { navController.navigate("licenses") },
                )
            }
            composable("licenses") {
                LicensesScreen()
            }
        }
    }
}
