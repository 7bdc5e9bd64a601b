/*
 * Checks the library's file list against the hub: filter chips, the sort menu, search, paging of
 * All Files, recovery after the hub goes down, and which choices outlive an activity. Each test
 * seeds files with addFile, signs in and launches, then compares the ids of the tagged rows, in
 * order, through awaitRows. The failure cases stop the hub and restart it on the same port with
 * the same data directory. That keeps the app's base URL valid and the stored files still there.
 */
package com.obranix.ogerfiles.library

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obranix.ogerfiles.core.files.DOWNLOADS_PAGE_SIZE
import com.obranix.ogerfiles.core.files.DownloadsFilter
import com.obranix.ogerfiles.core.files.FileSort
import hub.HubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough that a short list shows whole. (A size qualifier stalls Compose on a text field in a
// dialog under Robolectric, robolectric/robolectric#8460, so only the list tests take one.)
@Config(qualifiers = "w411dp-h1400dp")
class LibraryBrowseTest : LibraryAppTest() {
    @Test fun listsFiltersSortsAndSearchesTheHubsFiles() {
        val alpha = addFile("alpha.png", "images")
        val beta = addFile("beta notes.txt")
        hub.addUser("other", "other", true, false)
        val charlie = addFile("charlie.mp3", "music", owner = "other")
        val delta = addFile("delta.zip", "archive")
        // The unlisted file's id is not kept, since it must appear in none of the lists below.
        addFile("echo.txt", visibility = "unlisted")
        signIn()
        launchMain()

        // The first start opens on Recents: the newest listed files first, the unlisted one left out.
        awaitRows(listOf(delta, charlie, beta, alpha))
        compose.onNodeWithTag("filter-recents").assertIsSelected()

        chip("all")
        // All Files opens sorted by name ascending, so the order here is alpha to delta, while
        // Recents showed the newest first.
        awaitRows(listOf(alpha, beta, charlie, delta))
        compose.onNodeWithTag("sort").assertTextEquals("Name (A-Z)")
        chip("images")
        awaitRows(listOf(alpha))
        chip("music")
        awaitRows(listOf(charlie))
        chip("archive")
        awaitRows(listOf(delta))
        // Each category chip shows only the file stored under it; beta took addFile's misc
        // default.
        chip("misc")
        awaitRows(listOf(beta))

        chip("all")
        awaitRows(listOf(alpha, beta, charlie, delta))
        // Each option is picked through the sort menu and the rows are read again. The files were
        // added alpha to delta, so oldest-first matches A-Z and newest-first matches Z-A.
        for ((label, expected) in listOf(
            "Name (Z-A)" to listOf(delta, charlie, beta, alpha),
            "Date Uploaded (Oldest)" to listOf(alpha, beta, charlie, delta),
            "Date Uploaded (Newest)" to listOf(delta, charlie, beta, alpha),
        )) {
            compose.onNodeWithTag("sort").performClick()
            compose.awaitText(label)
            compose.onNodeWithText(label).performClick()
            awaitRows(expected)
        }

        // Search matches part of a file name, here the word notes in beta notes.txt.
        compose.onNodeWithTag("library-search").performTextInput("notes")
        awaitRows(listOf(beta))
        compose.onNodeWithTag("library-search").performTextReplacement("nothing like this")
        // A query that matches nothing shows the empty message and leaves no tagged rows.
        compose.awaitText("No files yet.")
        assertEquals(emptyList<String>(), rows())
    }

    @Test fun myUploadsShowsMineAndTheUnlistedChipHidesTheUnlisted() {
        val alpha = addFile("alpha.txt")
        hub.addUser("other", "other", true, false)
        addFile("bravo.txt", owner = "other")
        val hidden = addFile("charlie.txt", visibility = "unlisted")
        signIn()
        launchMain()

        chip("mine")
        // Mine lists demo's own files, the unlisted one included, and leaves out the other user's
        // bravo.
        awaitRows(listOf(hidden, alpha))
        // The unlisted chip starts selected. Tapping it hides the unlisted file and writes the
        // choice to libraryPreferences.
        compose.onNodeWithTag("show-unlisted").assertIsSelected().performClick()
        awaitRows(listOf(alpha))
        compose.onNodeWithTag("show-unlisted").assertIsNotSelected()
        assertFalse(app.container.libraryPreferences.showUnlistedMine())
    }

    @Test fun theEndOfTheListLoadsTheNextPage() {
        // Stores DOWNLOADS_PAGE_SIZE + 5 files, so the second page is short: a page of 50 gives 55
        // files. The zero-padded numbers keep name order the same as number order.
        val ids = (0..DOWNLOADS_PAGE_SIZE + 4).map { addFile("file %03d.txt".format(it)) }
        signIn()
        launchMain()
        // Requests made before the chip is tapped are left out, so only All Files' own page
        // requests are counted.
        val before = hub.requestCount("/api/v1/files")
        chip("all")
        awaitTag("file-${ids.first()}")

        // Reaching the last row of the first page asks for the next page. The wait then keeps
        // trying to scroll to the last file's row until it exists.
        compose.onNodeWithTag("file-list").performScrollToIndex(DOWNLOADS_PAGE_SIZE - 1)
        compose.waitUntil(10_000) {
            // performScrollToNode throws while the node is missing, so runCatching turns it into a
            // polled condition.
            runCatching { compose.onNodeWithTag("file-list").performScrollToNode(hasTestTag("file-${ids.last()}")) }.isSuccess
        }
        // The first page and one more were asked for; the short second page ends the paging.
        compose.waitForIdle()
        assertEquals(before + 2, hub.requestCount("/api/v1/files"))
    }

    @Test fun aFailedNextPageKeepsTheListAndCanBeAskedAgain() {
        val ids = (0..DOWNLOADS_PAGE_SIZE + 4).map { addFile("file %03d.txt".format(it)) }
        signIn()
        launchMain()
        chip("all")
        awaitTag("file-${ids.first()}")
        // The port is kept so the hub can come back where the app already points.
        val port = hub.port()
        hub.stop()

        // With the hub stopped, reaching the end of the first page makes the next-page load fail.
        compose.onNodeWithTag("file-list").performScrollToIndex(DOWNLOADS_PAGE_SIZE - 1)
        compose.waitUntil(10_000) {
            // The indeterminate spinner disappearing means the failed load has finished.
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        // The rows already loaded are kept after the failure.
        compose.onNodeWithTag("file-${ids[DOWNLOADS_PAGE_SIZE - 1]}").assertExists()

        // Back at the end of the list once the hub is back, the page is asked for again.
        hub = HubServer.start(port, hub.dataDir())
        // Scrolling away to the top and back to the end is what asks for the page again.
        compose.onNodeWithTag("file-list").performScrollToIndex(0)
        compose.onNodeWithTag("file-list").performScrollToIndex(DOWNLOADS_PAGE_SIZE - 1)
        compose.waitUntil(10_000) {
            runCatching { compose.onNodeWithTag("file-list").performScrollToNode(hasTestTag("file-${ids.last()}")) }.isSuccess
        }
    }

    /**
     * The hub is stopped before launch, so the first load fails and shows the error with Retry.
     */
    @Test fun aFailedLoadShowsRetryWhichLoadsOnceTheHubIsBack() {
        val alpha = addFile("alpha.txt")
        signIn()
        val port = hub.port()
        hub.stop()
        launchMain()

        compose.awaitText("Could not load files.")
        hub = HubServer.start(port, hub.dataDir())
        compose.onNodeWithText("Retry").performClick()
        awaitRows(listOf(alpha))
    }

    @Test fun theKeptChoicesSurviveANewActivity() {
        addFile("alpha.txt")
        signIn()
        // use closes the scenario, so the launch further down starts a new activity.
        launchMain().use {
            awaitTag("recents-limit")
            // The Recents limit starts at 10; picking 5 from its menu updates the label.
            compose.onNodeWithTag("recents-limit").assertTextEquals("10 items").performClick()
            compose.onNodeWithText("5").performClick()
            compose.onNodeWithTag("recents-limit").assertTextEquals("5 items")
            chip("misc")
            awaitTag("library-search")
            compose.onNodeWithTag("sort").performClick()
            compose.awaitText("Date Uploaded (Oldest)")
            compose.onNodeWithText("Date Uploaded (Oldest)").performClick()
            compose.onNodeWithTag("sort").assertTextEquals("Date Uploaded (Oldest)")
        }
        // Read back from libraryPreferences after the activity closed, which shows the choices
        // were stored and not only held on screen.
        assertEquals(DownloadsFilter.Misc, app.container.libraryPreferences.filter())
        assertEquals(FileSort.Oldest, app.container.libraryPreferences.sort())
        assertEquals(5, app.container.libraryPreferences.recentsLimit())

        // The new activity opens on the kept misc filter and sort, not on Recents as on the first
        // start.
        launchMain()
        awaitTag("filter-misc")
        compose.onNodeWithTag("filter-misc").assertIsSelected()
        compose.onNodeWithTag("sort").assertTextEquals("Date Uploaded (Oldest)")
    }
}
