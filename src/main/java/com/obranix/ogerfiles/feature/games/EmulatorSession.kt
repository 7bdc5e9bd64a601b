/*
 * Runs a native emulator core on its own thread, paced by display callbacks through a semaphore.
 * onDisplayFrame releases a permit when a frame slot is due, and runLoop runs one core frame for
 * each permit it takes. captureSave and stop also release permits so the loop wakes to serve them.
 * Each frame, the loop feeds pad input, runs the core and resizes the frame interval from the
 * queued audio.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.emulation.FrameSchedule
import com.obranix.ogerfiles.core.emulation.GamepadState
import com.obranix.ogerfiles.core.native_.NativeHost

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/** Owns the native emulator thread, its cadence, and save capture. */
class EmulatorSession(
    private val corePath: String,
    private val romPath: String,
    private val systemDir: String,
    private val saveDir: String,
    private val options: Map<String, String>,
    private val initialSram: ByteArray?,
    private val initialState: ByteArray?,
    private val onReady: (NativeHost.AvInfo) -> Unit,
    private val onFrame: () -> Unit,
    private val onFailed: (String) -> Unit,
) {
    val pad = GamepadState()
    private var handle = 0L
    private var thread: Thread? = null
    /**
     * Starts empty, and each permit is one wake-up for the loop. onDisplayFrame adds a permit only
     * when none is waiting, so missed slots never pile up.
     */
    private val permits = Semaphore(0)
    /**
     * About one frame at 60 Hz, used until the core reports its own rate.
     */
    private val intervalNanos = AtomicLong(16_666_666L)
    /**
     * Zero means no slot is set yet, so the next display callback starts one at its own time.
     */
    private val deadlineNanos = AtomicLong(0L)
    /**
     * Holds one pending save request. A newer captureSave replaces an older one, which then waits
     * out its timeout.
     */
    private val capture = AtomicReference<CompletableFuture<ByteArray?>?>(null)

    @Volatile var paused = false

    @Volatile private var stopRequested = false

    @Volatile private var stoppedBytes: ByteArray? = null

    /** Written once the core has loaded. */
    var fps = 60.0
        private set

    /** Sample rate reported by the loaded core. */
    var sampleRate = 48_000.0
        private set

    fun start() {
        // Asks for a stack of 8 shl 20 bytes, which is 8 MiB.
        val emulationThread = Thread(
            null,
            Runnable {
                runLoop()
            },
            "emulation",
            8L shl 20,
        )
        emulationThread.start()
        thread = emulationThread
    }

    /** Paces emulation to the display: one core frame per due slot, never a backlog. */
    fun onDisplayFrame(nowNanos: Long) {
        if (paused || stopRequested) return
        val due = deadlineNanos.get()
        if (due == 0L) {
            deadlineNanos.compareAndSet(0L, nowNanos)
            return
        }
        if (!FrameSchedule.due(nowNanos, due)) return
        // Each due slot gives at most one permit, and then the deadline moves on through
        // FrameSchedule.
        if (permits.availablePermits() == 0) permits.release()
        deadlineNanos.set(FrameSchedule.nextDeadline(nowNanos, due, intervalNanos.get()))
    }

    /** Freezes pacing and audio without unloading the game. */
    fun pause() {
        paused = true
        pad.clear()
        // handle is zero before the native instance is created and after it is destroyed, so audio
        // calls are skipped at those times.
        if (handle != 0L) NativeHost.nativeAudioPause()
    }

    /** Restarts from a fresh due slot so paused time is never replayed. */
    fun resume() {
        if (handle != 0L) NativeHost.nativeAudioResume()
        // The deadline is cleared before paused is unset, so a display callback can't use the old
        // deadline.
        deadlineNanos.set(0L)
        paused = false
    }

    /** Reads the save on the emulation thread; null if it doesn't answer in time. */
    fun captureSave(): ByteArray? {
        val future = CompletableFuture<ByteArray?>()
        capture.set(future)
        // Wakes the loop even while paused, because the loop serves captures before it checks
        // paused.
        permits.release()
        return try {
            future.get(2, TimeUnit.SECONDS)
        } catch (e: Exception) {
            // Any failure, including the two-second timeout, gives null.
            null
        }
    }

    /** Waits a bounded time for the loop to end; the returned bytes are its final read. */
    fun stop(): ByteArray? {
        stopRequested = true
        // Wakes the loop so it needn't wait out the poll to see stopRequested.
        permits.release()
        thread?.join(4000)
        // Stays null if the loop failed or returned during setup, or if it had not finished within
        // the join.
        return stoppedBytes
    }

    /**
     * Any setup error goes to onFailed and ends the loop. The finally block destroys the native
     * instance on every path after it is created.
     */
    private fun runLoop() {
        val nativeHandle = NativeHost.nativeCreate()
        if (nativeHandle == 0L) {
            onFailed("Couldn't start the emulator.")
            return
        }
        handle = nativeHandle
        try {
            val coreError = NativeHost.nativeLoadCore(nativeHandle, corePath)
            if (coreError != null) {
                onFailed(coreError)
                return
            }
            NativeHost.nativeSetDirectories(nativeHandle, systemDir, saveDir)
            options.forEach { (key, value) -> NativeHost.nativeSetOption(nativeHandle, key, value) }
            val romError = NativeHost.nativeLoadGame(nativeHandle, romPath)
            if (romError != null) {
                onFailed(romError)
                return
            }

            val info = NativeHost.avInfo(nativeHandle)
            fps = info.fps
            sampleRate = info.sampleRate
            // Assumes 0.05 seconds of queued audio until the first frame reports the real fill.
            intervalNanos.set(FrameSchedule.intervalNanos(fps, 0.05))

            val battery = NativeHost.nativeSramSize(nativeHandle)
            hasBatterySave = battery > 0
            // Restores SRAM when the core has it and non-empty bytes were given. A state blob is
            // restored only for cores with no SRAM.
            if (battery > 0 && initialSram != null && initialSram.isNotEmpty()) {
                NativeHost.nativeSramWrite(nativeHandle, initialSram)
            } else if (battery == 0 && initialState != null) {
                NativeHost.nativeStateWrite(nativeHandle, initialState)
            }
            onReady(info)

            while (!stopRequested) {
                // Times out every SAVE_POLL_MS so stopRequested is still checked when no permits
                // arrive.
                if (!permits.tryAcquire(SAVE_POLL_MS, TimeUnit.MILLISECONDS)) continue
                val request = capture.getAndSet(null)
                if (request != null) {
                    // A capture uses up its permit, so no frame runs for it.
                    request.complete(readSave(nativeHandle))
                    continue
                }
                // Permits taken while paused or stopping are dropped without running a frame.
                if (paused || stopRequested) continue

                // Latest input state every frame.
                val (buttons, sticks) = pad.consumeFrame()
                NativeHost.nativeSetInput(
                    nativeHandle,
                    buttons,
                    sticks.leftX, sticks.leftY, sticks.rightX, sticks.rightY,
                )
                NativeHost.nativeRun(nativeHandle)
                // Adjusts the pace to the queued audio.
                val queued = NativeHost.nativeAudioFillSeconds(sampleRate)
                intervalNanos.set(FrameSchedule.intervalNanos(fps, queued))
                onFrame()
            }
            // The final save is read on this thread after the last frame, so stop can return it.
            stoppedBytes = readSave(nativeHandle)
        } catch (t: Throwable) {
            onFailed(t.message ?: "The emulator stopped.")
        } finally {
            NativeHost.nativeDestroy(nativeHandle)
            handle = 0
        }
    }

    /**
     * Returns the SRAM when the core reports any; otherwise it returns a full state snapshot.
     */
    private fun readSave(nativeHandle: Long): ByteArray? {
        return if (NativeHost.nativeSramSize(nativeHandle) > 0) {
            hasBatterySave = true
            NativeHost.nativeSramRead(nativeHandle)
        } else {
            NativeHost.nativeStateRead(nativeHandle)
        }
    }

    /**
     * Set while loading from the SRAM size, and set again by readSave.
     */
    var hasBatterySave = false
        private set

    private companion object {
        const val SAVE_POLL_MS = 50L
    }
}
