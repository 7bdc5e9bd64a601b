/*
 * Shared helpers for the library UI tests, on top of HubAppTest's hub, compose rule and sign-in.
 * Files go straight onto the hub through addFile. Navigation goes through chip, tab, openDetails
 * and openViewer, each of which waits for its target before clicking. rows and awaitRows read the
 * list order from the test tags of the rows on screen. openViewer builds on openDetails, which
 * builds on chip, so every viewer test starts from All Files.
 */
package com.obranix.ogerfiles.library

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obranix.ogerfiles.testing.HubAppTest
import org.junit.Assert.assertEquals

/** The library's tests: the hub stand-in with files of user demo (signed in) and others. */
abstract class LibraryAppTest : HubAppTest() {
    /** Stores [name] (its bytes are [content]) on the hub; returns its id. */
    fun addFile(
        name: String,
        category: String = "misc",
        owner: String = "demo",
        visibility: String = "public",
        content: ByteArray = name.toByteArray(),
    ): String = hub.addFile(owner, name, content, category, visibility)

    /** Ids of the rows tagged [prefix]<id> now shown, top to bottom. */
    fun rows(prefix: String = "file-"): List<String> {
        // Matches the prefix followed by digits only, with the prefix escaped so it is taken
        // literally. For example, file-12 matches but file-list does not.
        val tag = Regex(Regex.escape(prefix) + "\\d+")
        return compose.onAllNodes(
            SemanticsMatcher("tag $prefix<id>") { it.config.getOrNull(SemanticsProperties.TestTag)?.matches(tag) == true },
        ).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }
            .map { it.config[SemanticsProperties.TestTag].removePrefix(prefix) }
    }

    /** Waits until the rows shown are [expected] (ids, top to bottom), then checks them. */
    fun awaitRows(expected: List<String>, prefix: String = "file-") {
        // A timeout is swallowed so that the assertion below reports both lists instead of a bare
        // timeout.
        runCatching { compose.waitUntil(10_000) { rows(prefix) == expected } }
        assertEquals(expected, rows(prefix))
    }

    fun awaitTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the chip of library filter [id] ("all", "images", "mine", ...). */
    fun chip(id: String) {
        awaitTag("filter-$id")
        // Scrolls first, because the chip row can leave the chip off screen.
        compose.onNodeWithTag("filter-$id").performScrollTo().performClick()
    }

    /** Taps the bottom-bar tab [label]. */
    fun tab(label: String) {
        compose.awaitText(label)
        // Restricted to nodes with the Tab role, since the same text can appear on other nodes.
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    /** The text field labelled [label] (a dialog's field, not the details row of the same name). */
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** From the library's All Files: the details of file [id]. */
    fun openDetails(id: String) {
        chip("all")
        awaitTag("file-$id")
        compose.onNodeWithTag("file-$id").performClick()
        // The ID label marks the details screen as shown.
        compose.awaitText("ID")
    }

    /** From the library's All Files: file [id] in the viewer. */
    fun openViewer(id: String) {
        openDetails(id)
        compose.onNodeWithText("Open").performScrollTo().performClick()
        // Copy link is the viewer's marker, so waiting for it confirms the viewer opened.
        compose.awaitText("Copy link")
    }
}
