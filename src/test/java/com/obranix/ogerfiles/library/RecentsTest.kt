/*
 * Tests the Recents tab: how many of the newest files it shows, where a tapped recent leads, the
 * failed transfer list, and its empty and error messages. Its rows carry the recent- tag prefix,
 * so awaitRows is given that prefix. The limit is read back from libraryPreferences to show it
 * outlives the activity, and the hub's own list of limits can add choices to the menu.
 */
package com.obranix.ogerfiles.library

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obranix.ogerfiles.core.work.TransferRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

// Tall enough for ten rows (see LibraryBrowseTest).
@Config(qualifiers = "w411dp-h1400dp")
class RecentsTest : LibraryAppTest() {
    @Test fun recentsShowTheNewestUpToTheChosenLimit() {
        // The files are added as 1 to 12, then the ids are reversed to put the newest first, so
        // take(10) means files 12 down to 3.
        val newest = (1..12).map { addFile("file $it.txt") }.reversed()
        signIn()
        launchMain().use {
            tab("Recents")
            awaitRows(newest.take(10), "recent-")
            compose.onNodeWithText("Show 10").performClick()
            compose.onNodeWithText("5").performClick()
            awaitRows(newest.take(5), "recent-")
        }
        assertEquals(5, app.container.libraryPreferences.recentsLimit())

        // A limit only the hub offers is asked for as shown.
        hub.setRecentLimits(listOf(3, 5))
        launchMain()
        tab("Recents")
        awaitRows(newest.take(5), "recent-")
        // The kept limit of 5 carries into the new activity as Show 5.
        compose.onNodeWithText("Show 5").assertIsDisplayed().performClick()
        // 3 is offered because the hub now lists it.
        compose.onNodeWithText("3").performClick()
        awaitRows(newest.take(3), "recent-")
    }

    @Test fun aRecentOpensInTheViewerOrItsDetails() {
        val data = addFile("data.bin")
        val notes = addFile("notes.txt", content = "Recent notes".toByteArray())
        signIn()
        launchMain()
        tab("Recents")

        awaitTag("recent-$notes")
        // A text file opens straight in the viewer, shown by its content.
        compose.onNodeWithTag("recent-$notes").performClick()
        compose.awaitText("Recent notes")
        // Back from the viewer leads to the file's details, which offer Download here.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.awaitText("ID")
        compose.onNodeWithText("Download").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()

        // A file the viewer can't show opens in its details.
        awaitTag("recent-$data")
        compose.onNodeWithTag("recent-$data").performClick()
        compose.awaitText("ID")
        compose.onNodeWithText("data.bin").assertExists()
        // No Copy link confirms these are the details, not the viewer.
        compose.onNodeWithText("Copy link").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()

        awaitTag("recent-$notes")
        // The Details button inside the notes row opens the details even for a file the viewer can
        // show.
        compose.onNode(hasContentDescription("Details") and hasAnyAncestor(hasTestTag("recent-$notes"))).performClick()
        compose.awaitText("ID")
        compose.onNodeWithText("notes.txt").assertExists()
    }

    @Test fun failedTransfersAreListedWithRetry() {
        addFile("report.txt")
        // t1 keeps TransferRecord's default status and is expected among the failed transfers. t2
        // is running and must not be listed.
        app.container.transferLog.upsert(TransferRecord(id = "t1", kind = "download", name = "report.txt", slug = "1"))
        app.container.transferLog.upsert(TransferRecord(id = "t2", kind = "upload", name = "song.mp3", status = "running"))
        signIn()
        launchMain()
        tab("Recents")

        compose.awaitText("Failed transfers")
        compose.onNodeWithTag("transfer-t1").assert(hasText("report.txt"))
        compose.onNode(hasText("Retry") and hasAnyAncestor(hasTestTag("transfer-t1"))).assertIsDisplayed()
        compose.onNodeWithTag("transfer-t2").assertDoesNotExist()
    }

    @Test fun recentsSayWhenTheyAreEmptyOrCannotLoad() {
        signIn()
        // use closes the first activity; the hub is then stopped so the next launch cannot load.
        launchMain().use {
            tab("Recents")
            compose.awaitText("No recent files.")
        }
        hub.stop()
        launchMain()
        tab("Recents")
        compose.awaitText("Could not load recent files.")
    }
}
