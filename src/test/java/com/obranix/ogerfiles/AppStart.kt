/*
 * Launches MainActivity under Robolectric, waits for idle and dumps the visible semantics text. It
 * can optionally fill in the login form from system properties, and dump again after signing in.
 * The result goes both to stdout and to a file. The order of steps matters: the keystore stub goes
 * in before launch, and each dump follows a waitForIdle so that it shows a settled screen.
 */
package com.obranix.ogerfiles

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import keystore.AndroidKeyStoreStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's start here: MainActivity in Robolectric, its host on this machine. Not part of the
 * test suite; the README runs it with `-Dtest=AppStart`. It prints the first screen's text (and
 * writes it to target/app-start.txt). Given -Dogerfiles.server (e.g. the hub stand-in's URL), it
 * types that server; given -Dogerfiles.user and -Dogerfiles.password too, it signs in and prints
 * the screen that follows.
 */
@RunWith(AndroidJUnit4::class)
class AppStart {
    /**
     * An empty compose rule sets no content of its own. Instead it attaches to the activity that
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // This has to run before launch so that it is already in place when MainActivity starts.
        AndroidKeyStoreStub.install()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        // The builder starts with the first dump, and the later dump is appended to it.
        val out = StringBuilder(screen("First screen"))
        // orEmpty turns a missing property into "", so one isNotEmpty check covers both absent and
        // blank input.
        val server = System.getProperty("ogerfiles.server").orEmpty()
        val user = System.getProperty("ogerfiles.user").orEmpty()
        if (server.isNotEmpty()) {
            // performTextReplacement overwrites any server address already in the field. The user
            // and password fields use performTextInput, which adds to their current text.
            compose.onNodeWithText("Server").performTextReplacement(server)
            if (user.isNotEmpty()) {
                compose.onNodeWithText("User name").performTextInput(user)
                compose.onNodeWithText("Password").performTextInput(System.getProperty("ogerfiles.password").orEmpty())
                compose.onNodeWithText("Sign in").performClick()
                // runCatching swallows a timeout, so the tool still prints whatever screen it
                // reached, such as an error after a failed sign-in, instead of failing.
                runCatching {
                    compose.waitUntil(15_000) { compose.onAllNodesWithText("Recents").fetchSemanticsNodes().isNotEmpty() }
                }
                // An extra second and a final waitForIdle let work that follows "Recents"
                // appearing settle before the second dump.
                Thread.sleep(1_000)
                compose.waitForIdle()
            }
            // This also runs when no user is given. In that case the "After sign-in" dump shows
            // the form with only the server typed.
            out.append(screen("After sign-in with $server"))
        }
        println(out)
        // The path is relative, so it resolves against the working directory, and each run
        // overwrites the file.
        File("target/app-start.txt").writeText(out.toString())
    }

    /**
     * Walks the unmerged semantics tree depth-first, parent before children, and adds one line per
     * value found. Plain text is added as is, editable text in brackets and content descriptions
     * in parentheses. For example, a field holding "x" adds "[x]", and an icon described as "Back"
     * adds "(Back)".
     */
    private fun screen(title: String): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "($it)" }
            node.children.forEach(::walk)
        }
        // The unmerged tree is used so that each node reports only its own text, and merged
        // parents do not repeat their children's lines.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        // The output is a "== title ==" header line followed by the collected lines, one per line,
        // and a trailing newline.
        return "== $title ==\n" + lines.joinToString("\n") + "\n"
    }
}
