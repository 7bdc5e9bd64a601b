/*
 * Tests the rules that uploads rest on, without going through WorkManager. UploadRules.problem is
 * checked against the options the hub reports for the signed-in user. Chunked upload recovery is
 * checked through a HubLink that loses one answer and fails the status calls. DownloadSlot.Legacy
 * is checked on a plain folder. Each case compares exact messages, PUT sequences or folder
 * contents.
 */
package com.obranix.ogerfiles.work

import com.obranix.ogerfiles.core.files.UploadRules
import com.obranix.ogerfiles.core.work.DownloadSlot
import com.obranix.ogerfiles.core.network.UploadOptions
import com.obranix.ogerfiles.testing.HubAppTest
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules uploads rest on: what UploadRules refuses, and how ChunkedUpload finds the hub's offset again. */
class TransferRulesTest : HubAppTest() {
    @Test fun uploadRulesRefuseWithTheHubsOwnLimits() {
        signIn()
        // The options are fetched after the limit is set, so a 10,000-byte file passes and a
        // 10,001-byte file does not.
        hub.setMaxBytes(10_000)
        val options = runBlocking { app.container.files.uploadOptions() }
        // The defaults describe an upload with no problem. Each assert below changes one argument
        // so that exactly one rule is hit.
        fun problem(
            name: String = "notes.txt",
            size: Long = 100,
            customName: String = "",
            category: String = "misc",
            visibility: String = "public",
            from: UploadOptions = options,
        ) = UploadRules.problem(name, size, customName, category, visibility, from)

        assertNull(problem())
        assertNull(problem(size = 10_000, customName = "Field notes", category = "archive", visibility = "members"))
        assertEquals("The file is empty.", problem(size = 0))
        assertEquals("Your file is too large.", problem(size = 10_001))
        assertEquals("Choose a category.", problem(category = "secret"))
        assertEquals("Choose a visibility.", problem(visibility = "everyone"))
        assertEquals("The name can't contain slashes.", problem(customName = "a/b"))
        assertEquals("Filenames cannot start with a dot.", problem(name = ".env"))
        assertEquals("File names can't contain slashes or control characters.", problem(name = "a\u0007b.txt"))
        assertEquals("Filename is too long.", problem(name = "x".repeat(201)))
        // The custom name is checked as stored, with the original's extension: 197 + ".txt" is too long.
        assertEquals("Field notes.txt", UploadRules.storedName("notes.txt", " Field notes "))
        // The stored name is 197 y's plus ".txt", which is 201 characters, the same length that
        // fails for a plain name above.
        assertEquals("Filename is too long.", problem(customName = "y".repeat(197)))

        // After signing in as guest, the guest's own options are fetched, and with them even the
        // default file is refused.
        hub.addUser("guest", "guest", false, false)
        runBlocking { app.container.authenticator.login(hub.baseUrl(), "guest", "guest") }
        assertEquals("You can't upload files.", problem(from = runBlocking { app.container.files.uploadOptions() }))
    }

    @Test fun chunkWhoseAnswerWasLostGoesOnFromTheOffsetA409Reports() {
        HubLink(hub.baseUrl()).use { link ->
            runBlocking { app.container.authenticator.login(link.baseUrl, "demo", "demo") }
            hub.setChunkSize(1024)
            val bytes = Random(5).nextBytes(3_000)
            val source = File(app.cacheDir, "log.txt").apply { writeBytes(bytes) }
            // The hub stores the first chunk but its answer is lost, and the status call fails too:
            // the app sends that chunk again at offset 0.
            var firstChunk = true
            // The fault runs once per request. The first PUT is forwarded but its answer is lost,
            // and every upload status GET except the options path gets a 503.
            link.fault = { method, path ->
                when {
                    method == "PUT" && firstChunk -> HubLink.Action.LoseAnswer.also { firstChunk = false }
                    method == "GET" && path.startsWith("/api/v1/uploads/") && !path.endsWith("/options") -> HubLink.Action.Unavailable
                    else -> HubLink.Action.Pass
                }
            }

            val uploaded = runBlocking {
                app.container.files.sendChunkedUpload(file = source, filename = "log.txt", category = "misc", visibility = "public")
            }

            // Trace: chunk 0 is stored but never answered. The status call fails, so chunk 0 is
            // sent again at offset 0 and the hub answers 409. The app continues from offset 1024
            // after the 409, and the chunk at 2048 completes the 3000 bytes.
            assertEquals(
                listOf(0L to 200, 0L to 409, 1024L to 200, 2048L to 200),
                link.log.filter { it.method == "PUT" }.map { it.offset to it.status },
            )
            assertEquals("log.txt", uploaded.filename)
            assertArrayEquals(bytes, hub.fileBytes(uploaded.id))
        }
    }

    @Test fun downloadBelowApi29KeepsTheFileOfTheSameNameInDownloads() {
        val downloads = File(app.cacheDir, "Download").apply { mkdirs() }
        val mine = File(downloads, "report.pdf").apply { writeText("mine") }
        // report.pdf already exists, so finishing the slot writes the single byte to "report
        // (1).pdf" instead of replacing the file.
        DownloadSlot.Legacy(mine).run {
            open().use { it.write(1) }
            finish()
        }
        assertEquals(1, File(downloads, "report (1).pdf").length())
        // A failed one removes only its own bytes.
        DownloadSlot.Legacy(mine).run {
            open().close()
            abandon()
        }
        assertEquals("mine", mine.readText())
        assertEquals(listOf("report (1).pdf", "report.pdf"), downloads.list()!!.sorted())
    }
}
