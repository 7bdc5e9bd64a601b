/*
 * Drives a GBA game end to end on the native path. Each test signs in, starts the emulation
 * activity with the plan the app itself picks, then copies emulated frames out of NativeHost into
 * one shared pixel buffer and checks what the game draws. All waiting goes through await, which
 * idles the main looper in 17 ms steps; those steps also release the paused Choreographer's
 * display frames that pace emulation. Touches are sent to the overlay at coordinates the test
 * resolves from the overlay's size. Leaving the activity queues a save upload, and the test then
 * compares its WorkManager result, the hub copy, the local file, the backups and the sync record.
 */
package com.obranix.ogerfiles.play

import android.app.AlertDialog
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.obranix.ogerfiles.core.emulation.InstalledCores
import com.obranix.ogerfiles.core.emulation.Insets4
import com.obranix.ogerfiles.core.emulation.JoypadButton
import com.obranix.ogerfiles.core.emulation.NativeDecision
import com.obranix.ogerfiles.core.emulation.NativeSupport
import com.obranix.ogerfiles.core.emulation.PadLayouts
import com.obranix.ogerfiles.core.emulation.PadSystem
import com.obranix.ogerfiles.core.emulation.ResolvedPad
import com.obranix.ogerfiles.core.emulation.SafeArea
import com.obranix.ogerfiles.core.emulation.SaveHash
import com.obranix.ogerfiles.core.emulation.SyncRecord
import com.obranix.ogerfiles.core.native_.NativeHost
import com.obranix.ogerfiles.core.work.SaveUploadScheduler
import com.obranix.ogerfiles.feature.games.Game
import com.obranix.ogerfiles.feature.games.NativeEmulationActivity
import com.obranix.ogerfiles.testing.HubAppTest
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/**
 * Native play of a GBA game through [NativeEmulationActivity.playIntent], against the hub stand-in
 * and the native library stand-in: its 256x224 frame shows a square the d-pad moves (white until a
 * face button colours it) and one pip per START press, the count being SRAM bytes 0-3.
 */
class NativePlayTest : HubAppTest() {
    /**
     * Used as the game's id and slug, as its directory name under native/, and in the unique name
     * of the upload work.
     */
    private val gameId = "star-courier"
    private lateinit var activity: NativeEmulationActivity
    /**
     * A direct buffer for 256 x 224 pixels at 4 bytes each (229,376 bytes). Every frames() call
     * overwrites it, so a frame must be read with square() or pips() before the next frames()
     * call.
     */
    private val pixels = ByteBuffer.allocateDirect(W * H * 4)

    /**
     * The per-game directory: it holds the save file "sav", sync.txt, system/ for the BIOS, and
     * backups/.
     */
    private val gameDir get() = File(app.filesDir, "native/$gameId")
    private val saveFile get() = File(gameDir, "sav")

    @Before fun device() {
        // The installed core: any file with the core's library name (the stand-in only opens it).
        val libs = folder.newFolder("native-libs")
        File(libs, "libmgba_libretro_android.so").writeBytes(byteArrayOf(0x7f, 0x45, 0x4c, 0x46))
        // Pointing nativeLibraryDir at this folder is what lets InstalledCores.ids(app) in play()
        // list the core, so that NativeSupport.decide can return a native plan.
        app.applicationInfo.nativeLibraryDir = libs.path
        // A connected, validated network, which the save upload waits for.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // WorkManager keeps one instance per process; each test's app gets its own, as on a device.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
        // Display frames come as the clock advances, not all at once: the activity asks for the
        // next one from each frame.
        ShadowChoreographer.setPaused(true)
        // Each test needs a session, and the saves checked below are stored on the hub under user
        // "demo".
        signIn()
    }

    /**
     * A fresh device with no save. After one START press, the uploaded SRAM must be 8192 bytes
     * with a count of 1, must match the local file byte for byte, and its hash must become the
     * sync record's base.
     */
    @Test fun playsTheDownloadedRomWithTouchInputAndUploadsTheSaveOnStop() {
        val player = play()
        val layout = awaitTouchLayout()

        // ROM and BIOS came from the hub.
        assertArrayEquals(File("stubs/hubserver/roms/star-courier.gba").readBytes(), File(app.filesDir, "native/roms/$gameId/x.gba").readBytes())
        assertArrayEquals(File("stubs/hubserver/roms/gba_bios.bin").readBytes(), File(gameDir, "system/gba_bios.bin").readBytes())

        // Frames run; the square starts centred and white.
        val start = square(frames(3))
        // With W=256, H=224 and a 16-pixel square this is (120, 104); square() reports the
        // top-left pixel, hence subtracting the square's size before halving.
        assertEquals(Square((W - 16) / 2, (H - 16) / 2, WHITE), start)

        // Holding the d-pad's right side moves it right; releasing stops it.
        val dpad = layout.dpad
        // Presses 15% of the d-pad's width in from its right edge, on its centre line, which
        // places the touch inside the right side of the pad.
        touch(MotionEvent.ACTION_DOWN, dpad.right - dpad.width * 0.15f, dpad.centerY)
        val moved = square(frames(10))
        // Ten frames of holding must move the square at least 16 pixels, so x must be at least 136
        // from the starting 120, while y stays the same.
        assertTrue("moved right: $moved", moved.x >= start.x + 16)
        assertEquals(start.y, moved.y)
        touch(MotionEvent.ACTION_UP, dpad.right - dpad.width * 0.15f, dpad.centerY)
        val released = square(frames(3))
        // Two reads five frames apart match only if movement stopped. The value released is
        // computed before the second frames() call overwrites the shared buffer.
        assertEquals(released, square(frames(5)))

        // B colours the square red.
        tap(layout.face(JoypadButton.B)!!.cx, layout.face(JoypadButton.B)!!.cy)
        assertEquals(RED, square(frames(2)).rgb)

        // START is counted in the game's SRAM, shown as a pip.
        val startPad = (0 until layout.padCount).map { layout.pads[it] }.first { it.mask == JoypadButton.START.mask }.rect
        tap(startPad.centerX, startPad.centerY)
        assertEquals(1, pips(frames(2)))

        // Stopping keeps the save on the device and uploads it.
        player.leave()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUpload().state)
        val uploaded = hub.save("demo", gameId)!!
        // This is the full 8192-byte SRAM, and its bytes 0-3, read little-endian, hold the single
        // START press.
        assertEquals(8192, uploaded.size)
        assertEquals(1, count(uploaded))
        assertArrayEquals(uploaded, saveFile.readBytes())
        // After a successful upload, the sync record's base is the hash of exactly the bytes the
        // hub received.
        assertEquals(SaveHash.of(uploaded), SyncRecord.read(File(gameDir, "sync.txt")).baseHash)
        player.destroy()
    }

    /**
     * Keep device: the 2-press device save boots and the cloud copy becomes the only backup.
     * Because baseHash is set to the cloud copy's hash, the stop then uploads the device save over
     * it.
     */
    @Test fun conflictKeepDeviceSaveBootsItAndLetsItReplaceTheCloudCopy() {
        val (device, cloud) = conflictingSaves()
        val player = play()
        answerConflict(AlertDialog.BUTTON_POSITIVE)
        awaitTouchLayout()
        assertEquals("Kept the save on this device", ShadowToast.getTextOfLatestToast())

        assertEquals(2, pips(frames(2)))
        assertArrayEquals(device, saveFile.readBytes())
        assertArrayEquals(cloud, backups().single().readBytes())
        assertEquals(SaveHash.of(cloud), SyncRecord.read(File(gameDir, "sync.txt")).baseHash)
        // The cloud copy's time comes from the hub's Last-Modified, an HTTP date.
        assertNotNull(SyncRecord.read(File(gameDir, "sync.txt")).serverModified)

        // The cloud copy is now the base the device moved on from, so stopping uploads over it.
        player.leave()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUpload().state)
        assertArrayEquals(device, hub.save("demo", gameId))
        player.destroy()
    }

    /**
     * Use cloud: the 5-press cloud save replaces the local file and the device save becomes the
     * only backup. The cloud save is unchanged, so after the stop the hub still holds the same
     * bytes.
     */
    @Test fun conflictUseCloudSaveBootsItAndKeepsTheDeviceCopyAsABackup() {
        val (device, cloud) = conflictingSaves()
        val player = play()
        answerConflict(AlertDialog.BUTTON_NEGATIVE)
        awaitTouchLayout()
        assertEquals("Loaded the cloud save", ShadowToast.getTextOfLatestToast())

        assertEquals(5, pips(frames(2)))
        assertArrayEquals(cloud, saveFile.readBytes())
        assertArrayEquals(device, backups().single().readBytes())
        assertEquals(SaveHash.of(cloud), SyncRecord.read(File(gameDir, "sync.txt")).baseHash)

        // Stopping with the cloud save unchanged leaves the cloud copy as it is.
        player.leave()
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUpload().state)
        assertArrayEquals(cloud, hub.save("demo", gameId))
        player.destroy()
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Starts the activity as the app does, through [NativeEmulationActivity.playIntent] with the plan
     * [NativeSupport.decide] gives, and brings it up to a focused window. (ActivityScenario can't be
     * used here: it needs the window laid out before any clock advance, which the paused
     * Choreographer only gives as the clock moves.)
     */
    private fun play(): ActivityController<NativeEmulationActivity> {
        // Both download URLs point at the test hub. romFile sets the name the ROM is stored under
        // (native/roms/<id>/x.gba).
        val game = Game(
            id = gameId,
            slug = gameId,
            title = "Star Courier",
            system = "gba",
            core = "mgba",
            romUrl = "${hub.baseUrl()}/roms/star-courier.gba",
            romFile = "x.gba",
            biosUrl = "${hub.baseUrl()}/roms/gba_bios.bin",
            biosFile = "gba_bios.bin",
        )
        // The cast throws ClassCastException when decide returns anything other than
        // NativeDecision.Native, so setup fails at once instead of starting a different player.
        val plan = (NativeSupport.decide(game, InstalledCores.ids(app), false) as NativeDecision.Native).plan
        val controller = Robolectric.buildActivity(NativeEmulationActivity::class.java, NativeEmulationActivity.playIntent(app, game, plan))
        // Steps the lifecycle by hand up to visible. The controller is returned so each test can
        // later pause, stop and destroy the activity.
        activity = controller.create().start().postCreate(null).resume().visible().get()
        // The decor view becomes attached only as the looper runs, so this is polled rather than
        // asserted once.
        await("the window") { activity.window.decorView.takeIf { it.isAttachedToWindow } }
        controller.windowFocusChanged(true)
        return controller
    }

    /** Leaves the game as the player does: paused, then stopped. */
    private fun ActivityController<NativeEmulationActivity>.leave() {
        pause().stop()
    }

    /** A device save (2 START presses, older) and a different cloud save (5 presses, newer). */
    private fun conflictingSaves(): Pair<ByteArray, ByteArray> {
        // The fill bytes (0x11 against 0x22) make the two saves differ beyond their counts, so
        // byte comparisons can tell the copies apart.
        val device = sram(count = 2, fill = 0x11)
        val cloud = sram(count = 5, fill = 0x22)
        gameDir.mkdirs()
        saveFile.writeBytes(device)
        // Backdates the device save by 86,400,000 ms (one day) so that the hub copy written next
        // is the newer one.
        saveFile.setLastModified(System.currentTimeMillis() - 86_400_000L)
        hub.putSave("demo", gameId, cloud)
        return device to cloud
    }

    private fun answerConflict(button: Int) {
        // Polls until the latest AlertDialog is showing; a dialog that exists but is not showing
        // keeps the wait going.
        val dialog = await("the conflict question") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        // Boot waits for the answer.
        assertNull(activity.touchControls)
        assertEquals("Keep device save", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text)
        assertEquals("Use cloud save", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(button).performClick()
    }

    /** The save upload the stop queued, once it has finished. */
    private fun awaitUpload(): WorkInfo {
        // The unique work name is built from the system and the game id. singleOrNull keeps the
        // wait going while there are zero entries, or more than one.
        val infos = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(SaveUploadScheduler.uniqueName("gba", gameId)).get() }
        try {
            return await("the save upload") { infos().singleOrNull()?.takeIf { it.state.isFinished } }
        } catch (e: IllegalStateException) {
            // await's timeout is rethrown as an assertion failure that carries the work infos seen
            // at that moment, showing what state the upload was stuck in.
            throw AssertionError("${e.message}: ${infos()}", e)
        }
    }

    /**
     * Returns an empty list when backups/ does not exist, because listFiles() then returns null;
     * directories inside it are skipped.
     */
    private fun backups(): List<File> = File(gameDir, "backups").listFiles().orEmpty().filter { it.isFile }

    /** Waits for the overlay (mounted once the core is ready) to be laid out; its layout with zero insets. */
    private fun awaitTouchLayout(): ResolvedPad {
        // touchControls is null until the overlay is mounted and has zero size until it is laid
        // out; both cases keep the wait going.
        val view = await("the touch overlay") { activity.touchControls?.takeIf { it.width > 0 && it.height > 0 } }
        // The test resolves the GBA pad itself from the overlay's size with no insets. Touches
        // built from this layout land on the controls only while the overlay resolves the same
        // layout.
        return PadLayouts.resolve(PadSystem.fromWire("gba"), SafeArea.rect(view.width.toFloat(), view.height.toFloat(), Insets4(0, 0, 0, 0)))
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // A single-pointer event at view coordinates, with down time and event time both set to
        // now and meta state 0.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        activity.touchControls!!.dispatchTouchEvent(event)
        // Returns the event to MotionEvent's pool once the overlay has handled it.
        event.recycle()
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        // Holds the button for three emulated frames so the game reads it as pressed before the
        // release.
        frames(3)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    /** Lets display frames pace [n] more emulated frames, then returns the newest frame. */
    private fun frames(n: Int): ByteBuffer {
        // The target counts from the current sequence, so n is relative: frames(3) waits for three
        // frames beyond whatever has already run.
        val target = NativeHost.nativeFrameSequence() + n
        await("$n frames") { (NativeHost.nativeFrameSequence() >= target).takeIf { it } }
        // A return of 0 means no new frame was copied, so the copy is retried.
        val packed = await("a new frame") { NativeHost.nativeCopyFrame(pixels).takeIf { it != 0 } }
        // The return packs height above width: 224 shl 16 or 256 is 14,680,320, so a frame of any
        // other size fails here.
        assertEquals(H shl 16 or W, packed)
        return pixels
    }

    /** Advances the main looper (display frames, coroutines, dialogs, WorkManager) until [value] gives one. */
    private fun <T : Any> await(what: String, timeoutMillis: Long = 20_000, value: () -> T?): T {
        // The timeout is measured on the wall clock, not on the Robolectric clock the loop
        // advances. When it runs out, check throws IllegalStateException, which awaitUpload turns
        // into an assertion failure.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            // Each round moves the main looper's clock by 17 ms, about one display frame, which
            // releases the paused Choreographer's callbacks. The 5 ms real sleep gives work off
            // the main thread time to progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17))
            Thread.sleep(5)
        }
    }

    private data class Square(val x: Int, val y: Int, val rgb: Int)

    /** The square: the top-left pixel drawn brighter than the background, other than the pips. */
    private fun square(frame: ByteBuffer): Square {
        /**
         * Scans rows top to bottom and each row left to right, so the first match is the square's
         * top-left pixel, for example (120, 104) in the first frame.
         */
        for (y in 0 until H) for (x in 0 until W) {
            val rgb = rgb(frame, x, y)
            // A pixel counts as drawn when any channel exceeds 127. Pip pixels are excluded by
            // their exact colour, because every channel of PIP would pass that brightness test.
            if (rgb != PIP && (rgb shr 16 > 127 || rgb shr 8 and 0xff > 127 || rgb and 0xff > 127)) return Square(x, y, rgb)
        }
        error("no square in the frame")
    }

    /** The pips along the top edge, one per START press counted in SRAM. */
    private fun pips(frame: ByteBuffer): Int = (0 until 30).count { rgb(frame, 4 + 8 * it, 6) == PIP }

    private fun rgb(frame: ByteBuffer, x: Int, y: Int): Int {
        // Pixels are four bytes each in row-major order, and only the first three are read, as
        // red, green and blue. Pixel (2, 1) starts at (1·256 + 2)·4 = 1032.
        val at = (y * W + x) * 4
        return (frame.get(at).toInt() and 0xff shl 16) or (frame.get(at + 1).toInt() and 0xff shl 8) or (frame.get(at + 2).toInt() and 0xff)
    }

    /**
     * Builds 8192 bytes of fill with the count written little-endian into bytes 0-3; a count of 5
     * gives 05 00 00 00.
     */
    private fun sram(count: Int, fill: Int): ByteArray =
        ByteArray(8192) { fill.toByte() }.also { for (i in 0 until 4) it[i] = (count shr 8 * i).toByte() }

    /**
     * The inverse of sram(): reads bytes 0-3 little-endian, masking each to 0..255 so high bytes
     * are not sign-extended.
     */
    private fun count(save: ByteArray): Int = (0 until 4).sumOf { (save[it].toInt() and 0xff) shl 8 * it }

    private companion object {
        /**
         * These are the frame dimensions every pixel read assumes; frames() fails if the copied
         * frame's packed size differs.
         */
        const val W = 256
        const val H = 224
        const val WHITE = 0xffffff
        const val RED = 0xe62828
        const val PIP = 0xc8c8c8
    }
}
