/*
 * Holds the helpers the games tests share. Most are ComposeTestRule extensions for finding a
 * bottom-bar tab by role, waiting for a tagged node and reading the shown game rows as ids.
 * idleMainUntil runs the Robolectric main looper for views Compose does not track, such as the
 * WebView.
 */
package com.obranix.ogerfiles.games

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import org.robolectric.Shadows.shadowOf

/** The bottom-bar tab labelled [label] (unlike a filter chip or heading with that text). */
fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Waits until a node tagged [tag] is there (network answers arrive on other threads). */
fun ComposeTestRule.awaitTag(tag: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

/** The ids of the game rows shown on the Games tab, in list order. */
fun ComposeTestRule.shownGames(): List<String> =
    onAllNodes(SemanticsMatcher("a game row") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("game-") == true })
        .fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.TestTag].removePrefix("game-") }

/** Runs the main looper until [done] holds, for views outside Compose (the web player). */
fun idleMainUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    // Uses a wall-clock deadline, because the loop sleeps between idles and no other clock moves.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        // check throws IllegalStateException with this message once the deadline passes, failing
        // the test.
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        // Runs the tasks queued on the paused main looper, then sleeps 20 ms so work on other
        // threads can post more.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
