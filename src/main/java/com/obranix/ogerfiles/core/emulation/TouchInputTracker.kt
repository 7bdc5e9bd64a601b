package com.obranix.ogerfiles.core.emulation

import kotlin.math.abs

/**
 * Merge in-flight touches into one output. Android-free, unit-testable: callers reduce
 * MotionEvent hit-tests to (pointerId, [HitResult]).
 *
 * - mask = union of all active pointers' masks.
 * - axes = the largest-magnitude value among active pointers, per axis.
 */
class TouchInputTracker {
    /**
     * Loops and the slot arrays both run to MAX.
     */
    private companion object {
        /** Number of pointer slots tracked at once. */
        const val MAX = 10
    }

    var behavior: TouchBehavior = TouchBehavior.ROLLOVER

    // -1 = unclaimed; [used] guards occupancy.
    private val ids = IntArray(MAX) { -1 }
    private val used = BooleanArray(MAX)
    private val masks = IntArray(MAX)
    private val leftX = IntArray(MAX)
    private val leftY = IntArray(MAX)
    private val rightX = IntArray(MAX)
    private val rightY = IntArray(MAX)

    private var mergedMask = 0
    private var mergedLeftX = 0
    private var mergedLeftY = 0
    private var mergedRightX = 0
    private var mergedRightY = 0

    /**
     * When all slots are taken, claim returns null and the pointer is dropped; its later moves and
     * ups are then no-ops. A repeated down for an active id overwrites that id's slot.
     */
    fun pointerDown(id: Int, hit: HitResult) {
        claim(id)?.let { write(it, hit); recompute() }
    }

    fun pointerMove(id: Int, hit: HitResult) {
        val slot = indexOf(id) ?: return
        // Under HOLD_LOCK the hit written at pointerDown stands until pointerUp or cancel.
        if (behavior == TouchBehavior.HOLD_LOCK) return // lock latched at entry; motion ignored
        write(slot, hit)
        recompute()
    }

    fun pointerUp(id: Int) {
        val slot = indexOf(id) ?: return
        clearSlot(slot)
        recompute()
    }

    /** Drop every active pointer in one shot. */
    fun cancel() {
        for (i in 0 until MAX) clearSlot(i)
        recompute()
    }

    fun mask(): Int = mergedMask
    fun leftX(): Int = mergedLeftX
    fun leftY(): Int = mergedLeftY
    fun rightX(): Int = mergedRightX
    fun rightY(): Int = mergedRightY

    fun activePointers(): Int = (0 until MAX).count { used[it] }

    /** Slot for an already-active pointer id, else the first free slot, else null. */
    private fun claim(id: Int): Int? {
        indexOf(id)?.let { return it } // already active
        for (i in 0 until MAX) {
            if (!used[i]) { used[i] = true; ids[i] = id; return i }
        }
        return null // full
    }

    private fun indexOf(id: Int): Int? = (0 until MAX).firstOrNull { used[it] && ids[it] == id }

    private fun write(slot: Int, hit: HitResult) {
        masks[slot] = hit.mask
        leftX[slot] = hit.leftX; leftY[slot] = hit.leftY
        rightX[slot] = hit.rightX; rightY[slot] = hit.rightY
    }

    private fun clearSlot(slot: Int) {
        used[slot] = false; ids[slot] = -1
        masks[slot] = 0; leftX[slot] = 0; leftY[slot] = 0; rightX[slot] = 0; rightY[slot] = 0
    }

    /**
     * The merge is rebuilt from all slots, because a lifted pointer cannot be subtracted from an
     * OR or a max. Example: leftX values 5000 and -12000 merge to -12000. On equal magnitudes the
     * lower slot wins, since the test is strict.
     */
    private fun recompute() {
        var m = 0
        // Each axis keeps the largest-magnitude value among active pointers.
        var lx = 0; var ly = 0; var rx = 0; var ry = 0
        for (i in 0 until MAX) {
            if (!used[i]) continue
            m = m or masks[i]
            if (abs(leftX[i]) > abs(lx)) lx = leftX[i]
            if (abs(leftY[i]) > abs(ly)) ly = leftY[i]
            if (abs(rightX[i]) > abs(rx)) rx = rightX[i]
            if (abs(rightY[i]) > abs(ry)) ry = rightY[i]
        }
        mergedMask = m
        mergedLeftX = lx; mergedLeftY = ly
        mergedRightX = rx; mergedRightY = ry
    }
}
