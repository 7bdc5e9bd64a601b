/*
 * Runs real transfer work from end to end. WorkManager is reset before and after each test, and
 * the network is made to look validated. The app signs in through a HubLink proxy that logs every
 * request and can cut the line. Each test then drives the UI or the transfer scheduler and waits
 * on the work's WorkInfo with awaitFinished or awaitWork. Afterwards it checks both sides: the
 * proxy's log, the hub's stored files and upload sessions, the media provider's rows and bytes,
 * the transfer log, and the foreground notification.
 */
package com.obranix.ogerfiles.work

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.foreground.SystemForegroundService
import com.obranix.ogerfiles.core.work.TransferLog
import com.obranix.ogerfiles.testing.HubAppTest
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 9, 10 and 11's retry: uploads and downloads run in the app's own WorkManager (started by
 * OgerFilesApplication with OgerFilesWorkerFactory) against the hub stand-in, reached through
 * [HubLink] so a test can break the connection; Downloads is the [DeviceMediaStore] stand-in.
 */
class TransferJobsTest : HubAppTest() {
    private lateinit var link: HubLink
    private lateinit var media: DeviceMediaStore

    @Before fun connect() {
        // The previous test's WorkManager is cancelled and forgotten first, so the instance used
        // here is built by this test's application.
        forgetWorkManager()
        link = HubLink(hub.baseUrl())
        // The network must look connected and validated so that work which needs a connection is
        // allowed to start.
        connectValidatedNetwork(app)
        // Registers the provider under the media authority, so content resolver calls for
        // Downloads reach it. Its files go into a folder owned by this test.
        media = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        media.dir = folder.newFolder("media")
    }

    @After fun disconnect() {
        forgetWorkManager()
        link.close()
    }

    /**
     * Signing in at the proxy's URL sends every later app request through the link. There each
     * request is logged and can be made to fail.
     */
    private fun signInThroughLink() = runBlocking { app.container.authenticator.login(link.baseUrl, "demo", "demo") }

    /**
     * Looks work up by the tag ogerfiles-transfer. Work started from the UI, whose id the test
     * never receives, can still be awaited this way.
     */
    private fun transferIds() =
        WorkManager.getInstance(app).getWorkInfosByTag("ogerfiles-transfer").get().map { it.id }

    private val recentsTab = hasText("Recents") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test fun pickedFileUploadsInChunksAndListsInTheLibrary() {
        signInThroughLink()
        // With 1024-byte chunks, the 5000 bytes are split at offsets 0, 1024, 2048, 3072 and 4096,
        // and the last chunk holds 904 bytes.
        hub.setChunkSize(1024)
        val bytes = Random(9).nextBytes(5_000)
        val picked = media.addDownload("field-notes.bin", "application/octet-stream", bytes)

        val scenario = launchMain()
        compose.awaitText("Upload")
        compose.onNodeWithText("Upload").performClick()
        // The Upload button asks for a document picker. The shadow hands the activity the picked
        // Uri with RESULT_OK, as if the user had chosen it.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        compose.awaitText("Upload file")
        compose.onNode(hasText("field-notes.bin") and hasAnyAncestor(isDialog())).assertExists()
        compose.onNode(hasText("Upload") and hasAnyAncestor(isDialog())).performClick()

        // single() also proves that one click queued exactly one transfer.
        val id = transferIds().single()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(app, id).state)
        // Five chunks of the hub's 1024 bytes, each sent once, in order.
        assertEquals(listOf(0L, 1024L, 2048L, 3072L, 4096L), link.chunkOffsets())
        val stored = hub.files().single()
        assertEquals("field-notes.bin", stored["filename"])
        assertEquals("misc", stored["category"])
        assertArrayEquals(bytes, hub.fileBytes(stored["id"] as String))
        // The staged copy in the cache is gone once the hub has the file.
        assertTrue(File(app.cacheDir, "uploads").walk().none { it.isFile })
        assertForegroundNotification("Uploading field-notes.bin")

        compose.onNodeWithText("Refresh").performClick()
        compose.awaitText("field-notes.bin")
    }

    @Test fun uploadCutAfterOneChunkResumesAtTheServersOffset() {
        signInThroughLink()
        hub.setChunkSize(1024)
        val bytes = Random(4).nextBytes(3_000)
        // The file is written straight into the staging folder under the cache, skipping the
        // picker.
        val source = File(app.cacheDir, "uploads/staged/tape.bin").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The first PUT reaches the hub and every request after it is dropped, so the first run
        // stops after storing one chunk.
        link.cutAfter { method, _ -> method == "PUT" }

        val id = app.container.transferScheduler.enqueueUpload(source, "tape.bin", "application/octet-stream", "archive", "members")
        // State ENQUEUED with runAttemptCount 1 means the first run ended in a retry, not a final
        // failure.
        awaitWork(app, id) { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }

        // The first run left the hub one chunk and kept the session id under the work's id.
        val (uploadId, received) = hub.uploads().entries.single()
        assertEquals(1024L, received)
        val sessions = app.getSharedPreferences("ogerfiles_upload_sessions", Context.MODE_PRIVATE)
        assertEquals(uploadId, sessions.getString(id.toString(), null))

        link.heal()
        // Each round moves the main looper's clock on by 5 seconds, so the retry's backoff delay
        // can pass.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(app, id, step = 5_000).state)
        // The offsets are 0, 1024, 2048: the second run resumes at the hub's 1024 instead of
        // sending chunk 0 again.
        assertEquals(listOf(0L, 1024L, 2048L), link.chunkOffsets())
        // Only one upload session was ever opened, so the resumed run reused the saved session id.
        assertEquals(1, link.log.count { it.method == "POST" && it.path == "/api/v1/uploads" })
        val stored = hub.files().single()
        assertEquals("tape.bin", stored["filename"])
        assertArrayEquals(bytes, hub.fileBytes(stored["id"] as String))
        // Once the upload is done, the hub holds no open upload and the app's session entry for
        // this work id is gone.
        assertTrue(hub.uploads().isEmpty())
        assertFalse(sessions.contains(id.toString()))
    }

    @Test fun downloadLandsInDownloadsWithTheServersBytes() {
        val bytes = Random(7).nextBytes(70_000)
        val fileId = hub.addFile("demo", "field-report.pdf", bytes, "misc", "public")
        signInThroughLink()

        launchMain()
        compose.onNode(recentsTab).performClick()
        compose.awaitText("field-report.pdf")
        compose.onNodeWithContentDescription("Details").performClick()
        compose.awaitText("Download")
        compose.onNodeWithText("Download").performScrollTo().performClick()

        val id = transferIds().single()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(app, id).state)
        assertTrue(link.log.any { it.path == "/api/v1/files/$fileId/download" && it.status == 200 })
        val (row, values) = media.rows.entries.single()
        assertEquals("field-report.pdf", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertEquals(0, values.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertArrayEquals(bytes, media.bytes(row))
        assertForegroundNotification("Downloading field-report.pdf")
    }

    @Test fun failedUploadIsListedInRecentsAndRetryRunsItAgain() {
        signInThroughLink()
        // The 2000-byte file is over this 1000-byte limit, so the upload fails before any session
        // is opened, as the zero POST count below shows.
        hub.setMaxBytes(1_000)
        val bytes = Random(3).nextBytes(2_000)
        val source = File(app.cacheDir, "uploads/staged/song.mp3").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

        // The hub's limit refuses the file: a final failure, logged at once and never retried.
        val first = app.container.transferScheduler.enqueueUpload(source, "song.mp3", "audio/mpeg", "music", "unlisted")
        assertEquals(WorkInfo.State.FAILED, awaitFinished(app, first).state)
        assertEquals(0, link.log.count { it.method == "POST" && it.path == "/api/v1/uploads" })
        val record = app.container.transferLog.records.value.single()
        assertEquals(
            listOf("upload", "song.mp3", "music", "unlisted", "failed"),
            listOf(record.kind, record.name, record.folder, record.visibility, record.status),
        )
        // The log is kept on disk: a fresh read (as after a restart) lists the same failure.
        assertEquals(listOf(record), TransferLog(app).records.value)

        // The limit is raised before the retry so that the second run can pass it.
        hub.setMaxBytes(5_000_000_000)
        launchMain()
        compose.onNode(recentsTab).performClick()
        compose.awaitText("Failed transfers")
        compose.onNodeWithText("song.mp3").assertExists()
        compose.onNodeWithText("Retry").performClick()

        // Retry queues new work with a new id. Removing the failed id leaves exactly that new
        // work.
        val again = (transferIds() - first).single()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitFinished(app, again).state)
        val stored = hub.files().single()
        assertEquals(listOf("song.mp3", "music", "unlisted"), listOf(stored["filename"], stored["category"], stored["visibility"]))
        assertArrayEquals(bytes, hub.fileBytes(stored["id"] as String))
        // A successful retry clears the failed record, and the Failed transfers section disappears
        // from Recents.
        assertTrue(app.container.transferLog.records.value.isEmpty())
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Failed transfers")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The work asked for the foreground with the app's transfer notification: the system's side
     * (SystemForegroundService) is run on that request, and it shows the notification.
     */
    private fun assertForegroundNotification(title: String) {
        // Takes started services off the shadow's queue until it finds the foreground start
        // request. If no such request is queued, the sequence ends and first throws.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.action == "ACTION_START_FOREGROUND" }
        // Robolectric does not start services on its own, so SystemForegroundService is built and
        // run by hand with that intent. Idling the main looper afterwards lets it post its
        // notification.
        val service = Robolectric.buildService(SystemForegroundService::class.java, start).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        val notification: Notification? = shadowOf(service).lastForegroundNotification
        assertNotNull(notification)
        assertEquals("ogerfiles_transfers", notification!!.channelId)
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE))
        // Checks that the service went to the foreground with the data-sync type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.foregroundServiceType)
    }
}
