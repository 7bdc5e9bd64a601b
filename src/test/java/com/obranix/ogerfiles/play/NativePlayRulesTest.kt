/*
 * Checks the rules of native play without running an emulator: save sync decisions, the ROM
 * download cache, joypad masks with turbo, hold and per-source combining, touch hits on resolved
 * pad layouts, and how layouts fit the safe area. Most cases call the rule objects directly with
 * small hand-built inputs. Only the ROM cache test starts a real HubServer, on a free port in a
 * temporary folder, and it stops the server in finally. Button masks are bit sets from
 * JoypadButton.mask, so expected values are combined with or.
 */
package com.obranix.ogerfiles.play

import com.obranix.ogerfiles.core.emulation.ButtonHold
import com.obranix.ogerfiles.core.emulation.GamepadState
import com.obranix.ogerfiles.core.emulation.HitResult
import com.obranix.ogerfiles.core.emulation.Insets4
import com.obranix.ogerfiles.core.emulation.JoypadButton
import com.obranix.ogerfiles.core.emulation.PadLayouts
import com.obranix.ogerfiles.core.emulation.PadOrientation
import com.obranix.ogerfiles.core.emulation.PadSystem
import com.obranix.ogerfiles.core.emulation.RomCache
import com.obranix.ogerfiles.core.emulation.SafeArea
import com.obranix.ogerfiles.core.emulation.SaveSync
import com.obranix.ogerfiles.core.emulation.SaveSync.LaunchDecision
import com.obranix.ogerfiles.core.emulation.SaveSync.Server
import com.obranix.ogerfiles.core.emulation.SaveSync.Snapshot
import com.obranix.ogerfiles.core.emulation.SaveSync.UploadDecision
import com.obranix.ogerfiles.core.emulation.SyncRecord
import com.obranix.ogerfiles.core.emulation.TouchControlMath
import com.obranix.ogerfiles.core.emulation.TurboGate
import com.obranix.ogerfiles.core.emulation.UnitFrame
import androidx.test.ext.junit.runners.AndroidJUnit4
import hub.HubServer
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/**
 * The rules native play rests on: save sync decisions, the ROM cache, pad masks, touch hits and pad
 * layouts. Robolectric hosts it for OkHttp's Android platform.
 */
@RunWith(AndroidJUnit4::class)
class NativePlayRulesTest {
    /**
     * A fresh temporary folder per test holds the hub data and the cached ROM.
     */
    @get:Rule val folder = TemporaryFolder()

    @Test fun saveSyncDecidesByTheLastSyncedBase() {
        val local = Snapshot("L", null)
        val server = Server.Present(Snapshot("S", null))
        // Launch: what the device and the server hold, against the base both held after the last sync.
        assertEquals(LaunchDecision.StartFresh, SaveSync.launchDecision(null, Server.None, null))
        // With a local save and nothing on the server, the local save is kept and uploaded. If the
        // server can't be reached, it is used without an upload.
        assertEquals(LaunchDecision.UseLocal(upload = true), SaveSync.launchDecision(local, Server.None, null))
        assertEquals(LaunchDecision.UseLocal(upload = false), SaveSync.launchDecision(local, Server.Unreachable, "B"))
        // When only the server has a save, the server copy is taken; equal contents are InSync.
        assertEquals(LaunchDecision.UseServer, SaveSync.launchDecision(null, server, null))
        assertEquals(LaunchDecision.InSync, SaveSync.launchDecision(Snapshot("S", null), server, null))
        // A base equal to the local save means only the server moved, so the server wins. A base
        // equal to the server copy means only the local save moved, so it is uploaded.
        assertEquals(LaunchDecision.UseServer, SaveSync.launchDecision(local, server, "L"))
        assertEquals(LaunchDecision.UseLocal(upload = true), SaveSync.launchDecision(local, server, "S"))
        // When both sides differ from the base, or there is no base, neither side can be picked,
        // and both snapshots come back in the conflict.
        assertEquals(LaunchDecision.Conflict(local, server.snapshot), SaveSync.launchDecision(local, server, "B"))
        assertEquals(LaunchDecision.Conflict(local, server.snapshot), SaveSync.launchDecision(local, server, null))

        // Upload: only a save that moved on from the base, over a server copy that didn't.
        assertEquals(UploadDecision.Skip, SaveSync.uploadDecision("L", "L", "S", null))
        // Skipped when the save equals the base, or when the server already holds that same save.
        assertEquals(UploadDecision.Skip, SaveSync.uploadDecision("L", "B", "L", null))
        // Uploaded when the server is still at the base, or when there is neither base nor server
        // copy.
        assertEquals(UploadDecision.Upload, SaveSync.uploadDecision("L", "B", "B", null))
        assertEquals(UploadDecision.Upload, SaveSync.uploadDecision("L", null, null, null))
        // The server moved to something else while the save changed, with or without a base: a
        // conflict.
        assertTrue(SaveSync.uploadDecision("L", "B", "S", null) is UploadDecision.Conflict)
        assertTrue(SaveSync.uploadDecision("L", null, "S", null) is UploadDecision.Conflict)
        // A sync record whose time line was cut short keeps its base; the time reads as unknown.
        assertEquals(SyncRecord("B", null, null), SyncRecord.decode("B\n2026-12-1"))

        // A blank SRAM (nothing the game wrote) is all 0x00 or all 0xFF.
        assertTrue(SaveSync.isBlank(ByteArray(8192)))
        // -1 as a byte is 0xFF, so this is the all-0xFF case.
        assertTrue(SaveSync.isBlank(ByteArray(8192) { -1 }))
        assertFalse(SaveSync.isBlank(ByteArray(8192).also { it[0] = 1 }))
        // A uniform fill of any other value is not blank; only the two fills count.
        assertFalse(SaveSync.isBlank(ByteArray(8192) { 0x11 }))
    }

    @Test fun romCacheRevalidatesByEtagOnlyWhileTheCopyExists() {
        // Port 0 asks for any free port.
        val hub = HubServer.start(0, folder.newFolder("hub").toPath())
        try {
            val cache = RomCache(OkHttpClient())
            val url = "${hub.baseUrl()}/roms/star-courier.gba"
            val rom = File("stubs/hubserver/roms/star-courier.gba").readBytes()
            val dest = File(folder.root, "roms/x.gba")

            assertArrayEquals(rom, cache.fetch(url, dest).readBytes())
            // The first fetch stores the ETag next to the copy, in a file ending in .etag.
            assertTrue(File(dest.path + ".etag").readText().isNotBlank())
            // Unchanged on the server: the 304 keeps the cached copy as it is.
            dest.writeBytes(byteArrayOf(1, 2, 3))
            assertArrayEquals(byteArrayOf(1, 2, 3), cache.fetch(url, dest).readBytes())
            // With the copy gone, the tag alone doesn't count: the ROM is downloaded again.
            dest.delete()
            assertArrayEquals(rom, cache.fetch(url, dest).readBytes())
            // Three requests: the first download, the conditional one answered 304, and the
            // download again after the copy was deleted.
            assertEquals(3, hub.requestCount("/roms/star-courier.gba"))
            // A failed download throws and leaves the cached copy alone.
            assertThrows(IOException::class.java) { cache.fetch("${hub.baseUrl()}/roms/missing.gba", dest) }
            assertArrayEquals(rom, dest.readBytes())
        } finally {
            hub.stop()
        }
    }

    @Test fun padMasksLatchHoldTurboAndCancelOpposites() {
        // The libretro joypad order, as the native side reads the mask.
        assertEquals((0..15).map { 1 shl it }, JoypadButton.entries.map { it.mask })
        // Entry i owns bit i, so B is bit 0 and RIGHT is bit 7.
        assertEquals(listOf("B", "Y", "SELECT", "START", "UP", "DOWN", "LEFT", "RIGHT"), JoypadButton.entries.take(8).map { it.name })

        // Turbo gates only the face and shoulder bits it was given, in its off phase.
        val a = JoypadButton.A.mask
        val b = JoypadButton.B.mask
        val start = JoypadButton.START.mask
        // In the on phase the mask passes unchanged. The off phase clears only the turbo bits,
        // here A, leaving B.
        assertEquals(a or b, TurboGate.apply(a or b, a, phaseOn = true))
        assertEquals(b, TurboGate.apply(a or b, a, phaseOn = false))
        // START and UP stay pressed even when passed as turbo bits, since turbo gates face and
        // shoulder bits only.
        assertEquals(start or JoypadButton.UP.mask, TurboGate.apply(start or JoypadButton.UP.mask, start or JoypadButton.UP.mask, phaseOn = false))
        val half = TurboGate.halfPeriodNanos(12)
        // At 12 a second, one half-period is 1e9 / 24 nanoseconds, about 41.7 ms.
        assertEquals(1_000_000_000L / 24, half)
        // phaseOn is true in even half-periods (at 0 and at 2 * half) and false at half.
        assertTrue(TurboGate.phaseOn(0, 12))
        assertFalse(TurboGate.phaseOn(half, 12))
        assertTrue(TurboGate.phaseOn(2 * half, 12))

        // Hold latches a press only while armed, and a second press lets it go.
        val hold = ButtonHold()
        // Not armed: the press is not latched and onPress returns false.
        assertFalse(hold.onPress(a))
        hold.armToggle()
        assertTrue(hold.onPress(a))
        hold.onPress(b)
        assertEquals(a or b, hold.mask())
        // A second press of A releases it, leaving B latched.
        hold.onPress(a)
        assertEquals(b, hold.mask())

        // A tap released before the next frame still reaches two frames; sources combine; opposites cancel.
        val pad = GamepadState()
        // Setting a mask for a source and then 0 in the same frame still yields A on two consumed
        // frames, and nothing on the third.
        pad[a] = "touch"
        pad[0] = "touch"
        assertEquals(a, pad.consumeFrame().first)
        assertEquals(a, pad.consumeFrame().first)
        assertEquals(0, pad.consumeFrame().first)
        pad[b or JoypadButton.UP.mask] = "touch"
        // A second source adds DOWN and LEFT. UP from touch and DOWN from pad-1 cancel out,
        // leaving B and LEFT.
        pad.setButton(JoypadButton.DOWN, true, "pad-1")
        pad.setButton(JoypadButton.LEFT, true, "pad-1")
        assertEquals(b or JoypadButton.LEFT.mask, pad.mask())
        // Removing pad-1 drops its bits, and UP counts again.
        pad.remove("pad-1")
        assertEquals(b or JoypadButton.UP.mask, pad.mask())
    }

    @Test fun touchHitsMapToTheButtonsUnderThePoint() {
        // A portrait screen of 1080 by 1920 with no insets.
        val pad = PadLayouts.resolve(PadSystem.GBA, SafeArea.rect(1080f, 1920f, Insets4(0, 0, 0, 0)))
        val hit = HitResult()
        // at returns the same HitResult each time, refilled by pad.hit.
        fun at(x: Float, y: Float): HitResult = hit.also { pad.hit(x, y, it) }

        val faceA = pad.face(JoypadButton.A)!!
        val faceB = pad.face(JoypadButton.B)!!
        assertEquals(JoypadButton.B.mask, at(faceB.cx, faceB.cy).mask)
        // Between B and A both are pressed.
        assertEquals(JoypadButton.A.mask or JoypadButton.B.mask, at((faceA.cx + faceB.cx) / 2, (faceA.cy + faceB.cy) / 2).mask)
        val dpad = pad.dpad
        // At 35% of the dpad width from its centre the point falls in a single axis wedge. At 0.7
        // of that on both axes it falls in the diagonal UP and LEFT.
        val reach = dpad.width * 0.35f
        assertEquals(JoypadButton.RIGHT.mask, at(dpad.centerX + reach, dpad.centerY).mask)
        assertEquals(JoypadButton.UP.mask or JoypadButton.LEFT.mask, at(dpad.centerX - reach * 0.7f, dpad.centerY - reach * 0.7f).mask)
        // The dpad centre presses nothing.
        assertTrue(at(dpad.centerX, dpad.centerY).isEmpty())
        // START is found among the pads by its mask.
        val startPad = (0 until pad.padCount).map { pad.pads[it] }.single { it.mask == JoypadButton.START.mask }
        assertEquals(JoypadButton.START.mask, at(startPad.rect.centerX, startPad.rect.centerY).mask)
        // The utility chips answer as UI, never as buttons.
        at(pad.hold.centerX, pad.hold.centerY)
        // The hold chip answers through hit.ui and leaves the mask at 0.
        assertEquals(2, hit.ui)
        assertEquals(0, hit.mask)

        // The same wedges and stick range in the control math.
        assertEquals(setOf(JoypadButton.DOWN, JoypadButton.RIGHT), TouchControlMath.dpadButtons(90f, 90f, 100f, 100f))
        // 52,50 is only 2 units from the centre, too close to press anything.
        assertEquals(emptySet<JoypadButton>(), TouchControlMath.dpadButtons(52f, 50f, 100f, 100f))
        // 300 lies far past the right edge and is clamped to the full 32767. A y of 75 is 25 below
        // the centre, half the 50 radius, giving 16384.
        assertEquals(32767 to 0, TouchControlMath.stickAxes(300f, 50f, 100f, 100f))
        assertEquals(0 to 16384, TouchControlMath.stickAxes(50f, 75f, 100f, 100f))
    }

    @Test fun padLayoutsKeepEverySystemInsideTheSafeArea() {
        val insets = Insets4(48, 24, 48, 60)
        for (system in PadSystem.entries) {
            // Landscape, portrait and a smaller portrait size.
            for ((w, h) in listOf(1920f to 1080f, 1080f to 1920f, 800f to 1280f)) {
                val safe = SafeArea.rect(w, h, insets)
                for (scale in listOf(0.6f, 1f, 1.6f)) {
                    val pad = PadLayouts.resolve(system, safe, scale = scale)
                    // Every scale must fit inside the safe area, but group overlap is only checked
                    // at scale 1.
                    assertTrue("$system ${w}x$h at $scale fits", pad.containedIn(safe))
                    if (scale == 1f) assertFalse("$system ${w}x$h overlaps", pad.groupsOverlap())
                }
            }
        }
        // A stored layout moves known controls only; the utility row is always rebuilt.
        val safe = SafeArea.rect(1920f, 1080f, Insets4(0, 0, 0, 0))
        val base = PadLayouts.resolve(PadSystem.GBA, safe)
        val moved = PadLayouts.resolve(
            PadSystem.GBA,
            safe,
            listOf(UnitFrame("dpad", 0.5f, 0.1f, 0.42f, 0.42f), UnitFrame("ui-hold", 0f, 0f, 1f, 1f), UnitFrame("bogus", 0f, 0f, 1f, 1f)),
        )
        assertEquals(PadOrientation.LANDSCAPE, moved.orientation)
        assertEquals(540f, moved.dpad.left, 0.5f)
        // The ui-hold frame in the stored list is ignored and the hold chip stays where the base
        // layout puts it; the face cluster, not in the list, is unchanged.
        assertEquals(base.hold, moved.hold)
        assertEquals(base.faceCluster, moved.faceCluster)
    }
}
