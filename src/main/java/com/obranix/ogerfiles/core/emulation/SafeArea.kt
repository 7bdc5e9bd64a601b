package com.obranix.ogerfiles.core.emulation

/** Safe-area helpers for placing pad elements. */
object SafeArea {
    /** Per-side maximum of the cutout, system-bar and gesture insets (left, top, right, bottom). */
    fun union(
        cutoutLeft: Int, cutoutTop: Int, cutoutRight: Int, cutoutBottom: Int,
        barsLeft: Int, barsTop: Int, barsRight: Int, barsBottom: Int,
        gestureLeft: Int, gestureTop: Int, gestureRight: Int, gestureBottom: Int,
    ): Insets4 = Insets4(
        left = maxOf(cutoutLeft, barsLeft, gestureLeft),
        top = maxOf(cutoutTop, barsTop, gestureTop),
        right = maxOf(cutoutRight, barsRight, gestureRight),
        bottom = maxOf(cutoutBottom, barsBottom, gestureBottom),
    )

    /** The element-safe rect inside `(viewWidth, viewHeight)` after [insets]; never inverted. */
    fun rect(viewWidth: Float, viewHeight: Float, insets: Insets4): PadRect {
        // Negative insets count as 0.
        val left = insets.left.toFloat().coerceAtLeast(0f)
        val top = insets.top.toFloat().coerceAtLeast(0f)
        // Clamping to left/top keeps the rect from inverting. Width 100 with insets of 60 on each
        // side gives left = right = 60.
        val right = (viewWidth - insets.right).coerceAtLeast(left)
        val bottom = (viewHeight - insets.bottom).coerceAtLeast(top)
        return PadRect(left, top, right, bottom)
    }
}
