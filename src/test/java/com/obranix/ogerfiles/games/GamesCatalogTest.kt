/*
 * Runs the Games tab inside MainActivity against the running hub. It checks what the list shows,
 * how search, category chips and the mobile-friendly switch narrow it, how the switch is kept in
 * GamesPreferences, and how load failures and members-only games are handled. Each test starts
 * through launchSignedIn, which sets the mobile-friendly preference before signing in, because
 * preference stores are shared by the tests of a run. Rows are read back as ids in display order,
 * and the hub's request counter checks how many catalogue fetches were made.
 */
package com.obranix.ogerfiles.games

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.obranix.ogerfiles.MainActivity
import com.obranix.ogerfiles.testing.HubAppTest
import hub.HubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 13: the Games tab as MainActivity shows it, with the catalogue of the hub stand-in
 * (stubs/hubserver/games.json: six games, two of them not mobile-friendly, two members-only).
 */
@Config(qualifiers = "w411dp-h1000dp")
class GamesCatalogTest : HubAppTest() {
    /**
     * All six game ids in the order the list shows them with no filter.
     */
    private val all = listOf("pixel-runner", "block-drop", "star-courier", "ice-palace", "maze-garden", "tile-flip")
    /**
     * The four mobile-friendly ids in list order; ice-palace and tile-flip are the two the filter
     * hides.
     */
    private val mobileFriendly = listOf("pixel-runner", "block-drop", "star-courier", "maze-garden")

    /** Signed in, on the first tab, with the mobile-friendly filter at its default (on). */
    private fun launchSignedIn(): ActivityScenario<MainActivity> {
        // The preference stores live on between the tests of a run, so each test sets its start.
        runBlocking { app.container.gamesPreferences.setMobileFriendlyOnly(true) }
        signIn()
        val scenario = launchMain()
        compose.awaitText("Games")
        // Waiting for the authenticator's account means the signed-in state is loaded before a
        // test opens a tab.
        compose.waitUntil(10_000) { app.container.authenticator.account != null }
        return scenario
    }

    private fun openGamesTab(): ActivityScenario<MainActivity> {
        val scenario = launchSignedIn()
        compose.tab("Games").performClick()
        return scenario
    }

    /**
     * games-list is present only once the catalogue has loaded; after a failure the retry control
     * shows instead.
     */
    private fun awaitList() = compose.awaitTag("games-list")

    private fun shownGames() = compose.shownGames()

    @Test fun listsTheHubGamesAndNarrowsBySearchCategoryAndMobileFriendly() {
        openGamesTab()
        awaitList()
        // Opening the tab made exactly one catalogue request.
        assertEquals(1, hub.requestCount("/api/v1/games"))

        // Mobile-friendly only is on until changed: the two other games are hidden, and counted.
        compose.onNodeWithTag("games-mobile-friendly").assertIsOn()
        assertEquals(mobileFriendly, shownGames())
        // ice-palace and tile-flip are hidden, hence the plural count.
        compose.onNodeWithText("2 games hidden").assertExists()
        compose.onNodeWithTag("games-category-platform").assertTextEquals("Platformers")
        compose.onNodeWithTag("game-pixel-runner").assertTextContains("Pixel Runner").assertTextContains("Platformers")
        compose.onNodeWithTag("game-star-courier").assertTextContains("Members only")
        compose.onNodeWithTag("game-block-drop").assertTextContains("Puzzle")

        // Search matches title and slug, case-insensitively.
        compose.onNodeWithTag("games-search").performTextReplacement("MAZE")
        // Lets the list recompose from the new search text before the rows are read.
        compose.waitForIdle()
        // Upper-case "MAZE" finds only maze-garden.
        assertEquals(listOf("maze-garden"), shownGames())
        compose.onNodeWithTag("games-search").performTextReplacement("zzz")
        // A search with no match shows this text instead of an empty list.
        compose.awaitText("No games match your search.")
        // Clearing the search first leaves only the category and the mobile filter acting on the
        // next check.
        compose.onNodeWithTag("games-search").performTextReplacement("")

        // A category chip narrows to its games; the mobile filter still hides Tile Flip there.
        compose.onNodeWithTag("games-category-puzzle").performClick()
        compose.onNodeWithTag("games-category-puzzle").assertIsSelected()
        compose.waitForIdle()
        // The puzzle category holds block-drop, maze-garden and tile-flip; tile-flip is hidden,
        // hence 1 game hidden.
        assertEquals(listOf("block-drop", "maze-garden"), shownGames())
        compose.onNodeWithText("1 game hidden").assertExists()

        // The switch turns the filter off, and the choice is kept in GamesPreferences.
        compose.onNodeWithTag("games-mobile-friendly").performClick()
        // Polls for three rows rather than relying on one idle pass; with the filter off,
        // tile-flip joins the puzzle rows.
        compose.waitUntil(5_000) { shownGames().size == 3 }
        assertEquals(listOf("block-drop", "maze-garden", "tile-flip"), shownGames())
        compose.onNodeWithTag("games-mobile-friendly").assertIsOff()
        // Reading the flow's first value shows the choice was written to GamesPreferences, not
        // only to screen state.
        assertFalse(runBlocking { app.container.gamesPreferences.mobileFriendlyOnly.first() })

        compose.onNodeWithTag("games-category-all").performClick()
        compose.waitForIdle()
        assertEquals(all, shownGames())
        // With nothing hidden, no hidden-count text of any form is shown.
        compose.onNodeWithText("games hidden", substring = true).assertDoesNotExist()
    }

    @Test fun keptMobileFriendlyChoiceAndShowAllGames() {
        val scenario = launchSignedIn()
        compose.tab("Games").performClick()
        awaitList()
        assertEquals(mobileFriendly, shownGames())

        // "Show all games" beside the hidden count turns the filter off for good.
        compose.onNodeWithText("Show all games").performClick()
        // Polls until all six rows show.
        compose.waitUntil(5_000) { shownGames().size == all.size }
        assertFalse(runBlocking { app.container.gamesPreferences.mobileFriendlyOnly.first() })

        // A new screen reads the kept choice back: all games, switch off.
        scenario.close()
        // launchMain is used without launchSignedIn so the stored false is not overwritten, and
        // the screen must read it back.
        launchMain()
        compose.awaitText("Games")
        compose.tab("Games").performClick()
        awaitList()
        compose.onNodeWithTag("games-mobile-friendly").assertIsOff()
        assertEquals(all, shownGames())
    }

    @Test fun failedLoadShowsTheErrorAndRetryLoadsTheGames() {
        // The port is saved before stopping so the hub can come back on the address the app
        // already uses.
        val port = hub.port()
        launchSignedIn()
        // The hub goes away: the catalogue can't be fetched.
        hub.stop()
        compose.tab("Games").performClick()
        // With the hub stopped the fetch fails, and the retry control appears in place of the
        // list.
        compose.awaitTag("games-retry")
        compose.onNodeWithText("Retry").assertExists()
        compose.onNodeWithTag("games-list").assertDoesNotExist()

        // It comes back on the same address with the same state; Retry fetches again.
        hub = HubServer.start(port, hub.dataDir())
        // The single fetch counted below is the retry's request, since the earlier attempt found
        // no server.
        compose.onNodeWithText("Retry").performClick()
        awaitList()
        assertEquals(mobileFriendly, shownGames())
        assertEquals(1, hub.requestCount("/api/v1/games"))
    }

    @Test fun anHttpErrorShowsItsCode() {
        launchSignedIn()
        // The server address is changed to one whose API answers 404 to every call.
        app.container.serverPreferences.set(hub.baseUrl() + "/elsewhere")
        compose.tab("Games").performClick()
        // The HTTP status of the failed fetch is part of the message.
        compose.awaitText("Could not load games (error 404).")
        compose.onNodeWithText("Retry").performClick()
        // Two requests on the changed path: the first load and the retry, which gets the same 404.
        compose.waitUntil(10_000) { hub.requestCount("/elsewhere/api/v1/games") == 2 }
        compose.awaitText("Could not load games (error 404).")
        compose.onNodeWithTag("games-list").assertDoesNotExist()
    }

    @Test fun membersOnlyGameWhenSignedOutShowsTheNotice() {
        val scenario = openGamesTab()
        awaitList()
        // The session's token is gone (signed out elsewhere) while the tab is open.
        app.container.tokenStore.setToken(null)
        // star-courier is members-only; with no token the tap shows the notice instead of opening
        // the game.
        compose.onNodeWithTag("game-star-courier").performClick()
        compose.awaitText("This game is for members only.")
        // The text is looked for inside the dialog, since the game's row on the list carries the
        // same words.
        compose.onNode(hasText("Members only") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("This game is for members only.").assertDoesNotExist()
        // No activity was started, so the game never opened.
        scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
    }
}
