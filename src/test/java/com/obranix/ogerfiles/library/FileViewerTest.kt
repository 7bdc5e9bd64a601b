/*
 * Drives the file viewer through the app against the test hub. Each UI case stores a file with
 * addFile, signs in, launches the main activity and opens the viewer from All Files, then checks
 * what the viewer shows and which hub endpoints it hit. The hub's request counters show whether
 * content was fetched, so the oversized text case can prove nothing was downloaded. The last tests
 * call viewerKind, readTextPreview and playbackTarget directly, pinning the choice of viewer and
 * of playback link without any UI.
 */
package com.obranix.ogerfiles.library

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obranix.ogerfiles.core.files.PlaybackTarget
import com.obranix.ogerfiles.core.files.ViewerKind
import com.obranix.ogerfiles.core.files.playbackTarget
import com.obranix.ogerfiles.core.files.viewerKind
import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.feature.ogerfiles.TEXT_PREVIEW_LIMIT
import com.obranix.ogerfiles.feature.ogerfiles.readTextPreview
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FileViewerTest : LibraryAppTest() {
    /**
     * Counts hub requests to the file's download endpoint. Zero shows the viewer never fetched the
     * content, and any count above zero shows it did.
     */
    private fun downloads(id: String) = hub.requestCount("/api/v1/files/$id/download")

    @Test fun anImageShowsUnderItsNameFromItsDownloadLink() {
        val id = addFile("photo.png", "images")
        signIn()
        launchMain()
        openViewer(id)

        // The image is found by its content description, which is the file's name.
        compose.onNodeWithContentDescription("photo.png").assertIsDisplayed()
        // Coil fetches the file's own download link.
        compose.waitUntil(10_000) { downloads(id) > 0 }
    }

    @Test fun aTextFileShowsItsTextAndItsLinkCanBeCopied() {
        // The content is given explicitly so there is known text to wait for. Without it, addFile
        // would store the name's own bytes.
        val id = addFile("notes.txt", content = "First line of the notes\nsecond line".toByteArray())
        signIn()
        launchMain()
        openViewer(id)

        // Matched as a substring, since the preview holds the second line too.
        compose.awaitText("First line of the notes", substring = true)
        compose.onNodeWithText("Copy link").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied link is the hub base URL, then /f/ and the id, not the API download path.
        assertEquals("${hub.baseUrl()}/f/$id", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test fun aTextFileOverTheLimitIsNotFetched() {
        // One byte over TEXT_PREVIEW_LIMIT is enough to trip the size check.
        val id = addFile("huge.log", content = ByteArray(TEXT_PREVIEW_LIMIT + 1) { 'a'.code.toByte() })
        signIn()
        launchMain()
        openViewer(id)

        compose.awaitText("The file is too large to preview.")
        // Not a single download request: the refusal comes before any fetch.
        assertEquals(0, downloads(id))
    }

    @Test fun readTextPreviewStopsAtItsLimit() {
        val file = folder.newFile("preview.txt").apply { writeText("0123456789") }
        // A limit of 5 cuts the ten-character file to its first five characters. The default limit
        // is above ten, so the whole text comes back.
        assertEquals("01234", readTextPreview(file, limit = 5))
        assertEquals("0123456789", readTextPreview(file))
    }

    @Test fun aPdfIsFetchedForTheRenderer() {
        // The bytes are only a bare PDF header and end marker; the test checks the fetch and the
        // error text, not the rendering.
        val id = addFile("report.pdf", content = "%PDF-1.4\n%%EOF\n".toByteArray())
        signIn()
        launchMain()
        openViewer(id)

        compose.waitUntil(10_000) { downloads(id) > 0 }
        // PdfRenderer has no working native side under Robolectric (SDK 35), so renderPdf throws
        // here; the viewer reports that instead of spinning on.
        compose.awaitText("Could not open this file.")
    }

    @Test fun anUnsupportedFileIsOfferedToOtherApps() {
        val id = addFile("data.bin", content = byteArrayOf(1, 2, 3))
        signIn()
        // The scenario is kept so the activity's started intents can be read through its shadow.
        val scenario = launchMain()
        openViewer(id)

        compose.onNodeWithText("This file type can’t be previewed.").assertIsDisplayed()
        compose.onNodeWithText("Open with").performClick()
        var chooser: Intent? = null
        // nextStartedActivity hands each intent out once, so the first non-null one is kept with
        // ?: and later polls can't overwrite it with null.
        compose.waitUntil(10_000) {
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The VIEW intent carries a FileProvider content URI whose last segment is the file name.
        assertEquals("com.obranix.ogerfiles.fileprovider", view.data!!.authority)
        assertEquals("data.bin", view.data!!.lastPathSegment)
        // The handed-out copy, in the cache the FileProvider serves.
        assertEquals(listOf<Byte>(1, 2, 3), File(app.cacheDir, "files/$id/data.bin").readBytes().toList())
    }

    @Test fun audioGetsAPlayerOnTheSignedStreamLink() {
        val id = addFile("song.mp3", "music", content = ByteArray(4096))
        signIn()
        launchMain()
        openViewer(id)

        compose.onNodeWithContentDescription("Play").assertIsDisplayed()
        // Playback asks for the stream endpoint rather than the download endpoint.
        compose.waitUntil(10_000) { hub.requestCount("/api/v1/files/$id/stream") > 0 }
    }

    @Test fun viewerKindGoesByMediaFlagsThenExtension() {
        // Builds a HubFile with only id, extension and kind set, so each case varies just the last
        // two.
        fun kind(extension: String, kind: String? = null) = viewerKind(HubFile(id = "1", extension = extension, kind = kind))
        // The extension is matched regardless of case: upper-case PNG still gives Image.
        assertEquals(ViewerKind.Image, kind("PNG"))
        assertEquals(ViewerKind.Video, kind("mkv"))
        // A media kind flag wins over the extension: bin flagged audio gives Audio, and pdf
        // flagged video gives Video.
        assertEquals(ViewerKind.Audio, kind("bin", kind = "audio"))
        assertEquals(ViewerKind.Video, kind("pdf", kind = "video"))
        assertEquals(ViewerKind.Pdf, kind("pdf"))
        assertEquals(ViewerKind.Text, kind("md"))
        // An extension with no flag and no known mapping falls through to Unsupported.
        assertEquals(ViewerKind.Unsupported, kind("bin"))
    }

    @Test fun playbackTargetTakesTheStreamLinkUntilItNearlyExpires() {
        // A fixed clock keeps the expiry comparison deterministic.
        val now = Instant.parse("2026-01-01T00:00:00Z")
        val base = "http://127.0.0.1:8080"
        val file = HubFile(id = "7", extension = "mp3", streamUrl = "/api/v1/files/7/stream?sig=x")
        // A stream link that expires an hour after now is used as given, joined onto the base URL,
        // and needs no authentication.
        assertEquals(
            PlaybackTarget("$base/api/v1/files/7/stream?sig=x", authenticated = false),
            file.copy(streamExpiresAt = "2026-01-01T01:00:00Z").playbackTarget(base, now),
        )
        // A link that expires a minute after now counts as nearly expired. The target becomes the
        // unsigned stream path for the file, marked authenticated.
        assertEquals(
            PlaybackTarget("$base/api/v1/files/7/stream", authenticated = true),
            file.copy(streamExpiresAt = "2026-01-01T00:01:00Z").playbackTarget(base, now),
        )
        // A file with no stream link at all also gets an authenticated target.
        assertTrue(HubFile(id = "7").playbackTarget(base, now).authenticated)
    }
}
