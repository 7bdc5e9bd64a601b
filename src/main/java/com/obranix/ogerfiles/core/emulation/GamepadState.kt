/*
 * Merges the buttons and analog sticks reported by several named input sources into one reading
 * per frame. Sources write a whole mask or a single button through the setters, which record newly
 * pressed bits in per-button latch counters. consumeFrame, called once per emulated frame, ORs
 * every source mask with the still-latched bits, counts the latches down, and picks each stick
 * axis from active or latched stick memories. Every public method holds this object's monitor, so
 * setters and consumeFrame may run on different threads, while mask() reads without touching any
 * latch.
 */
package com.obranix.ogerfiles.core.emulation

import kotlin.math.absoluteValue

/**
 * Thread-safe aggregate of every button source. Latches keep a newly pressed
 * button visible for at least [minimumPressFrames] frames, even if it is
 * released before then. Per stick axis, the reading with the largest
 * magnitude across sources wins.
 */
class GamepadState(minimumPressFrames: Int = 2) {
    data class Sticks(val leftX: Int, val leftY: Int, val rightX: Int, val rightY: Int) {
        val isZero: Boolean get() = leftX == 0 && leftY == 0 && rightX == 0 && rightY == 0
    }

    /**
     * Each source's latest button mask, keyed by the caller's source string; the frame mask is the
     * OR of all values.
     */
    private val sources = HashMap<String, Int>()
    private val stickMemory = HashMap<String, StickMemory>()
    /**
     * Frames each button bit 0..15 stays forced on; bits above 15 never latch.
     */
    private val latchFrames = IntArray(16)
    /**
     * A negative argument becomes 0, which turns off both button and stick latching.
     */
    val minimumPressFrames = minimumPressFrames.coerceAtLeast(0)

    @Synchronized
    operator fun set(mask: Int, source: String) {
        val previous = sources[source] ?: 0
        // Only bits rising against this source's previous mask are latched, so re-sending a held
        // mask doesn't extend its latch.
        latch(mask and previous.inv())
        sources[source] = mask
    }

    @Synchronized
    fun setButton(button: JoypadButton, pressed: Boolean, source: String) {
        val previous = sources[source] ?: 0
        val updated = if (pressed) previous or button.mask else previous and button.mask.inv()
        latch(updated and previous.inv())
        sources[source] = updated
    }

    @Synchronized
    fun setSticks(leftX: Int, leftY: Int, rightX: Int, rightY: Int, source: String) =
        applySticks(leftX, leftY, rightX, rightY, source)

    /**
     * Replaces the source's [mask] and its stick readings in the same
     * critical section.
     */
    fun setPad(mask: Int, leftX: Int, leftY: Int, rightX: Int, rightY: Int, source: String) =
        synchronized(this) {
            val previous = sources[source] ?: 0
            latch(mask and previous.inv())
            sources[source] = mask
            applySticks(leftX, leftY, rightX, rightY, source)
        }

    /** Drops the source's buttons and zeroes its stick memory. */
    @Synchronized
    fun remove(source: String) {
        sources.remove(source)
        // The StickMemory entry stays in the map, only zeroed, so a later reading from the same
        // source reuses it.
        zeroStick(stickMemory[source])
    }

    /**
     * Sets the source's buttons to [mask], cancels the latches of buttons it
     * no longer holds, and zeroes its stick memory.
     */
    @Synchronized
    fun releaseAnalog(source: String, mask: Int) {
        val previous = sources[source] ?: 0
        // Bits the source held before but not in mask lose their latch at once, so this release
        // isn't stretched to minimumPressFrames; bits newly present in mask are set without
        // latching.
        val surrendered = previous and mask.inv()
        sources[source] = mask
        if (surrendered != 0) {
            for (button in 0 until 16) {
                if (1 shl button and surrendered != 0) latchFrames[button] = 0
            }
        }
        zeroStick(stickMemory[source])
    }

    @Synchronized
    fun clear() {
        sources.clear()
        // Latch snapshots are left as they are, but with latching false they go unused until
        // applySticks takes new ones.
        for (memory in stickMemory.values) {
            memory.active = false
            memory.latching = false
            memory.leftX = 0
            memory.leftY = 0
            memory.rightX = 0
            memory.rightY = 0
        }
        latchFrames.fill(0)
    }

    @Synchronized
    fun mask(): Int {
        var buttons = 0
        for (value in sources.values) buttons = buttons or value
        return sanitize(buttons)
    }

    /** Button mask and sticks for one frame (decrements button latches).  */
    @Synchronized
    fun consumeFrame(): Pair<Int, Sticks> {
        var buttons = 0
        for (value in sources.values) buttons = buttons or value
        // Example with minimumPressFrames 2: a tap pressed and released between frames sets the
        // counter to 2, shows in this frame and the next, then is gone on the third.
        for (button in 0 until 16) {
            if (latchFrames[button] <= 0) continue
            buttons = buttons or (1 shl button)
            latchFrames[button] -= 1
        }
        var leftX = 0
        var leftY = 0
        var rightX = 0
        var rightY = 0
        for (memory in stickMemory.values) {
            if (memory.active) {
                // A strictly larger magnitude wins, so on a tie such as -100 against 100 the
                // source met first in HashMap iteration keeps the axis.
                if (memory.leftX.absoluteValue > leftX.absoluteValue) leftX = memory.leftX
                if (memory.leftY.absoluteValue > leftY.absoluteValue) leftY = memory.leftY
                if (memory.rightX.absoluteValue > rightX.absoluteValue) rightX = memory.rightX
                if (memory.rightY.absoluteValue > rightY.absoluteValue) rightY = memory.rightY
            } else if (memory.latching) {
                if (memory.latchLeftX.absoluteValue > leftX.absoluteValue) leftX = memory.latchLeftX
                if (memory.latchLeftY.absoluteValue > leftY.absoluteValue) leftY = memory.latchLeftY
                if (memory.latchRightX.absoluteValue > rightX.absoluteValue) rightX = memory.latchRightX
                if (memory.latchRightY.absoluteValue > rightY.absoluteValue) rightY = memory.latchRightY
            }
            // The countdown runs whether or not the stick is still active; starting at 2 it covers
            // this frame and the next.
            if (memory.latching) {
                if (memory.latchFrames <= 1) memory.latching = false else memory.latchFrames -= 1
            }
        }
        return sanitize(buttons) to Sticks(leftX, leftY, rightX, rightY)
    }

    private fun applySticks(leftX: Int, leftY: Int, rightX: Int, rightY: Int, source: String) {
        // All-zero input only marks the memory inactive and leaves any pending latch alone; for a
        // source never seen, no entry is created.
        if (leftX == 0 && leftY == 0 && rightX == 0 && rightY == 0) {
            stickMemory[source]?.active = false
            return
        }
        val memory = stickMemory.getOrPut(source) { StickMemory() }
        // The snapshot is taken only on the inactive-to-active transition, so continued movement
        // doesn't restart the latch.
        if (!memory.active && minimumPressFrames > 0) {
            memory.latchLeftX = leftX
            memory.latchLeftY = leftY
            memory.latchRightX = rightX
            memory.latchRightY = rightY
            memory.latchFrames = minimumPressFrames
            memory.latching = true
        }
        memory.leftX = leftX
        memory.leftY = leftY
        memory.rightX = rightX
        memory.rightY = rightY
        memory.active = true
    }

    private fun zeroStick(slot: StickMemory?) {
        if (slot == null) return
        slot.active = false
        slot.latching = false
        slot.leftX = 0
        slot.leftY = 0
        slot.rightX = 0
        slot.rightY = 0
        slot.latchLeftX = 0
        slot.latchLeftY = 0
        slot.latchRightX = 0
        slot.latchRightY = 0
        slot.latchFrames = 0
    }

    private fun latch(rising: Int) {
        if (rising == 0 || minimumPressFrames == 0) return
        for (button in 0 until 16) {
            if (1 shl button and rising != 0) latchFrames[button] = minimumPressFrames
        }
    }

    private class StickMemory {
        var leftX = 0
        var leftY = 0
        var rightX = 0
        var rightY = 0
        var active = false
        var latchLeftX = 0
        var latchLeftY = 0
        var latchRightX = 0
        var latchRightY = 0
        var latchFrames = 0
        var latching = false
    }

    companion object {
        /**
         * Opposite d-pad directions held together cancel each other: both
         * bits of the opposing pair drop; diagonals survive.
         */
        fun sanitize(mask: Int): Int {
            var out = mask
            // Example: UP, DOWN and LEFT held together yield LEFT alone, while UP with LEFT passes
            // unchanged.
            if (out and JoypadButton.UP.mask != 0 && out and JoypadButton.DOWN.mask != 0)
                out = out and (JoypadButton.UP.mask or JoypadButton.DOWN.mask).inv()
            if (out and JoypadButton.LEFT.mask != 0 && out and JoypadButton.RIGHT.mask != 0)
                out = out and (JoypadButton.LEFT.mask or JoypadButton.RIGHT.mask).inv()
            return out
        }
    }
}
