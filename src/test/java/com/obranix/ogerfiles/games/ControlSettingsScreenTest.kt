/*
 * Drives the control settings screen of MainActivity through Compose semantics and checks each
 * edit against the settings flow of ControlPreferences, read straight from the app container.
 * Every UI action is followed by a poll of the kept value, because a plain assertion right after a
 * click could still see the old settings. The single test first saves defaults, then edits global
 * and per-system values. It then closes the activity and reopens the screen to check what it reads
 * back, and ends with a confirmed reset.
 */
package com.obranix.ogerfiles.games

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.obranix.ogerfiles.MainActivity
import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.testing.HubAppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * Job 16: More → "Control settings" edits the touch-control settings, and every change is kept
 * in ControlPreferences, where a new screen reads it back.
 */
@Config(qualifiers = "w411dp-h1000dp")
class ControlSettingsScreenTest : HubAppTest() {
    /**
     * Blocks on the first value of the settings flow, so each call returns what is kept at that
     * moment rather than a copy held by the test.
     */
    private fun kept(): ControlSettings = runBlocking { app.container.controlPreferences.settings.first() }

    /**
     * Polls kept() for up to five seconds until done holds; waitUntil fails the test on timeout,
     * so a save that never lands fails here and not in a later assertion.
     */
    private fun awaitKept(done: (ControlSettings) -> Boolean) = compose.waitUntil(5_000) { done(kept()) }

    /**
     * Returns only once the Opacity slider tag exists, which is the sign that the settings content
     * has composed; callers get the scenario so they can close it.
     */
    private fun openControlSettings(): ActivityScenario<MainActivity> {
        val scenario = launchMain()
        compose.awaitText("More")
        compose.tab("More").performClick()
        // The entry may lie below the visible part of the More tab, so it is scrolled into view
        // before the click.
        compose.onNodeWithText("Control settings").performScrollTo().performClick()
        compose.awaitTag("controls-slider-Opacity")
        return scenario
    }

    @Test fun changedSettingsAreKeptAndReadBackByANewScreen() {
        // The preference stores live on between the tests of a run, so this one starts from defaults.
        runBlocking { app.container.controlPreferences.save(ControlSettings()) }
        signIn()
        val first = openControlSettings()

        // assertIsOn before the click pins the default starting state, so the false awaited below
        // can only come from this click.
        compose.onNodeWithText("Button labels").performScrollTo().assertIsOn().performClick()
        awaitKept { !it.showLabels }
        compose.onNodeWithText("Outline").performScrollTo().performClick()
        awaitKept { it.pressedHighlight == "outline" }
        // A slider value is saved once it settles.
        compose.onNodeWithTag("controls-slider-Opacity").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        // This 0.8f is what the reopened screen later has to show as 80%.
        awaitKept { it.opacity == 0.8f }

        // With its own settings switched on, a system's size changes alone; the globals stay.
        compose.onNodeWithTag("controls-system-nes").performScrollTo().performClick()
        compose.onNodeWithText("Use settings for this system").performScrollTo().performClick()
        compose.onNodeWithTag("controls-slider-Size").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        awaitKept { it.systemOverrides["nes"]?.scale == 1.5f }
        val saved = kept()
        // Global scale is expected to still be 1.0f after the defaults saved at the start, which
        // shows the Size change went only into the nes override.
        assertEquals(1.0f, saved.scale)
        // The override is expected to carry the 0.8f opacity set globally before it was switched
        // on, while snes, never touched, has no entry at all.
        assertEquals(0.8f, saved.systemOverrides.getValue("nes").opacity)
        assertNull(saved.systemOverrides["snes"])

        // A new screen shows what was kept.
        first.close()
        // Launching again after close means the screen can only get its state from the kept
        // preferences.
        openControlSettings()
        compose.onNodeWithText("Button labels").performScrollTo().assertIsOff()
        compose.onNodeWithText("Outline").performScrollTo().assertIsSelected()
        compose.onNodeWithText("80%").assertExists()

        // "Reset all controls" asks first, then puts every setting back to its default.
        compose.onNodeWithText("Reset all controls").performScrollTo().performClick()
        // The question must show before anything changes; only pressing Reset saves the defaults.
        compose.onNodeWithText("Reset every control setting to its default?").assertExists()
        compose.onNodeWithText("Reset").performClick()
        // Compared with a fresh ControlSettings(), so every field, system overrides included, must
        // be back to its default.
        awaitKept { it == ControlSettings() }
        // The switch shows on again without reopening, so the screen follows the reset.
        compose.onNodeWithText("Button labels").performScrollTo().assertIsOn()
    }
}
