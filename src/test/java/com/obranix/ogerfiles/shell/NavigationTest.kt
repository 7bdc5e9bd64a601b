/*
 * Checks the bottom bar and the routes from the More screen after signing in against the test hub.
 * After every move, assertSelectedTab waits for Compose to settle and requires the named tab to be
 * the only selected one among TAB_LABELS. Routes opened from More must therefore keep More
 * selected.
 */
package com.obranix.ogerfiles.shell

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obranix.ogerfiles.testing.HubAppTest
import org.junit.Test

/** The bottom tabs and the routes reached from More: Control settings, About and Licenses. */
class NavigationTest : HubAppTest() {
    private fun assertSelectedTab(label: String) {
        compose.waitForIdle()
        // Every other label must be unselected, so two selected tabs also fail the check.
        TAB_LABELS.forEach { if (it == label) compose.tab(it).assertIsSelected() else compose.tab(it).assertIsNotSelected() }
    }

    private fun openMore() {
        compose.tab("More").performClick()
        // Theme appears on the More screen, so seeing it means the tab switch has finished.
        compose.awaitText("Theme")
        assertSelectedTab("More")
    }

    @Test fun bottomTabsSwitchScreens() {
        // A public file owned by demo gives the files tab and the Recents tab something to list.
        hub.addFile("demo", "holiday-notes.txt", "sun".toByteArray(), "misc", "public")
        signIn()
        launchMain()
        compose.awaitText("More")
        TAB_LABELS.forEach { compose.tab(it).assertIsDisplayed() }
        assertSelectedTab("OgerFiles")
        compose.awaitText("holiday-notes.txt")

        compose.tab("Recents").performClick()
        // Recents shows the file only after it has made its own request to files/recent.
        compose.waitUntil(10_000) { hub.requestCount("/api/v1/files/recent") > 0 }
        compose.awaitText("holiday-notes.txt")
        assertSelectedTab("Recents")

        compose.tab("Games").performClick()
        compose.awaitText("Pixel Runner")
        assertSelectedTab("Games")

        openMore()
        compose.onNodeWithText("System").assertIsDisplayed()

        compose.tab("OgerFiles").performClick()
        compose.awaitText("holiday-notes.txt")
        assertSelectedTab("OgerFiles")
    }

    @Test fun aboutShowsTheVersionAndLeadsToLicenses() {
        signIn()
        launchMain()
        compose.awaitText("More")
        openMore()

        compose.onNodeWithText("About").performScrollTo().performClick()
        compose.awaitText("Version 1.0.0 (1)")
        compose.onNodeWithText("Version 1.0.0 (1)").assertIsDisplayed()
        // The app name also labels a tab, so the matcher excludes tab nodes.
        compose.onNode(hasText("OgerFiles") and !isTab).assertIsDisplayed()
        assertSelectedTab("More")

        compose.onNodeWithText("core licenses", substring = true, ignoreCase = true).performScrollTo().performClick()
        compose.awaitText("Core licenses")
        compose.onNodeWithText("Core licenses").assertIsDisplayed()
        compose.onNodeWithText("FCEUmm").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("NES · GPL-2.0-or-later").assertExists()
        assertSelectedTab("More")
    }

    @Test fun moreOpensControlSettings() {
        signIn()
        launchMain()
        compose.awaitText("More")
        openMore()

        compose.onNodeWithText("Control settings").performScrollTo().performClick()
        compose.awaitText("Opacity")
        // System, which is shown on the More screen itself, is gone: Control settings has replaced
        // that screen while More stays the selected tab.
        compose.onNodeWithText("System").assertDoesNotExist()
        assertSelectedTab("More")
    }
}
