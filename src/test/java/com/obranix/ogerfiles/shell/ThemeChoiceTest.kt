/*
 * Checks the theme choice on More from end to end. A radio row is clicked, then the test waits
 * until the stored ThemeMode in the app's preferences flow has changed, and only then checks which
 * row is selected. Closing the first activity and launching a new one shows that the choice is
 * read back from storage. The choice is not just held by the old screen. After each test the mode
 * is set back to System, because the store outlives a single test.
 */
package com.obranix.ogerfiles.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.obranix.ogerfiles.core.data.ThemeMode
import com.obranix.ogerfiles.testing.HubAppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The theme chosen on More is stored in ThemePreferences and kept for the next activity. */
class ThemeChoiceTest : HubAppTest() {
    /**
     * Together with hasText in row, this role limits a match to nodes with the RadioButton role.
     * Any other node that carries the same text is not matched.
     */
    private val radio = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton)

    private fun row(label: String) = compose.onNode(hasText(label) and radio)

    private fun storedMode(): ThemeMode = runBlocking { app.container.themePreferences.themeMode.first() }

    private fun openMore() {
        compose.awaitText("More")
        compose.tab("More").performClick()
        compose.awaitText("Theme")
    }

    private fun assertOnlySelected(label: String) {
        listOf("System", "Light", "Dark").forEach {
            if (it == label) row(it).assertIsSelected() else row(it).assertIsNotSelected()
        }
    }

    // The settings DataStore lives as long as the test process: leave the default for the others.
    @After fun resetTheme() = runBlocking { app.container.themePreferences.setThemeMode(ThemeMode.System) }

    @Test fun chosenThemeIsStoredAndKeptForANewActivity() {
        signIn()
        val first = launchMain()
        openMore()
        assertEquals(ThemeMode.System, storedMode())
        assertOnlySelected("System")

        row("Dark").performClick()
        // The store is written asynchronously, so the flow is polled for up to 10 seconds. Compose
        // is then let settle before the rows' selection is read.
        compose.waitUntil(10_000) { storedMode() == ThemeMode.Dark }
        compose.waitForIdle()
        assertOnlySelected("Dark")

        first.close()
        launchMain()
        openMore()
        assertOnlySelected("Dark")

        row("Light").performClick()
        compose.waitUntil(10_000) { storedMode() == ThemeMode.Light }
        compose.waitForIdle()
        assertOnlySelected("Light")
    }
}
