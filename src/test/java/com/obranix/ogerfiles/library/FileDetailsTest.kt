/*
 * Opens a file's details screen from the library and checks what it shows and that edits and
 * deletion reach the server. Files are added to the hub before sign-in. Server state is read back
 * from hub.files() and hub.fileBytes(), so each test proves a round trip and not only a screen
 * change. The last test adds a second user and checks that owner-only actions are absent on that
 * user's file.
 */
package com.obranix.ogerfiles.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class FileDetailsTest : LibraryAppTest() {
    /**
     * single fails the test unless exactly one stored record has that id.
     */
    private fun record(id: String) = hub.files().single { it["id"] == id }

    @Test fun showsTheFilesDetails() {
        // "hello" is five bytes, which is why 5 B is among the expected texts.
        val id = addFile("notes.txt", content = "hello".toByteArray())
        signIn()
        launchMain()
        openDetails(id)

        // The expected texts include the file's id itself; each is looked for anywhere, so order
        // on screen is not checked.
        for (text in listOf("Details", "notes.txt", "Uploaded by demo", "Text", "TXT", "5 B", "misc", "Public", id)) {
            compose.onNode(hasText(text)).assertExists()
        }
        // The details screen offers no Download action.
        compose.onNodeWithText("Download").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        // Back returns to the list, shown by the file's row tag.
        awaitTag("file-$id")
    }

    @Test fun editReachesTheServer() {
        val id = addFile("notes.txt")
        signIn()
        launchMain()
        openDetails(id)

        compose.onNodeWithText("Edit details").performScrollTo().performClick()
        field("File name").performTextReplacement("trip plan.txt")
        field("Category").performTextReplacement("games")
        field("Tags").performTextReplacement("road summer")
        // Visibility is typed as text, so the stored value is exactly unlisted.
        field("Visibility").performTextReplacement("unlisted")
        compose.onNodeWithText("Save").performClick()

        // The wait on Hidden comes before the record is read, so the checks below see the saved
        // values.
        compose.awaitText("Hidden")
        val stored = record(id)
        assertEquals("trip plan.txt", stored["filename"])
        assertEquals("games", stored["category"])
        assertEquals("road summer", stored["tags"])
        assertEquals("unlisted", stored["visibility"])
        compose.onNodeWithText("trip plan.txt").assertExists()
        compose.onNodeWithText("Unlisted").assertExists()
    }

    @Test fun deleteAsksFirstThenReachesTheServer() {
        val keep = addFile("keep.txt")
        val id = addFile("remove.txt")
        signIn()
        launchMain()
        openDetails(id)

        compose.onNodeWithText("Delete file").performScrollTo().performClick()
        compose.onNodeWithText("Delete this file? This cannot be undone.").assertIsDisplayed()
        compose.onNodeWithText("Cancel").performClick()
        // Cancel left the file's bytes on the server.
        assertNotNull(hub.fileBytes(id))

        compose.onNodeWithText("Delete file").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        // After the delete only the kept file is listed, and its bytes are gone from the hub.
        awaitRows(listOf(keep))
        assertNull(hub.fileBytes(id))
    }

    @Test fun anotherUsersFileCannotBeEdited() {
        // The extra user owns the next file, so the signed-in user is not its owner.
        hub.addUser("other", "other", true, false)
        val id = addFile("theirs.txt", owner = "other")
        signIn()
        launchMain()
        openDetails(id)

        compose.awaitText("Uploaded by other")
        compose.onNodeWithText("Open").assertExists()
        // Edit and delete are not offered for a file owned by someone else, while Open still is.
        compose.onNodeWithText("Edit details").assertDoesNotExist()
        compose.onNodeWithText("Delete file").assertDoesNotExist()
    }
}
