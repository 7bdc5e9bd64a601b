package com.obranix.ogerfiles.core.emulation

/**
 * Axis-aligned rectangle used for pad layout math.
 */
data class PadRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Not normalized: negative when right is less than left.
     */
    val width get() = right - left
    val height get() = bottom - top
    val centerX get() = (left + right) * 0.5f
    val centerY get() = (top + bottom) * 0.5f

    /**
     * Inclusive on all four edges, so a point exactly on the border is inside.
     */
    fun contains(x: Float, y: Float): Boolean =
        x >= left && y >= top && x <= right && y <= bottom

    // Containment allows half a unit of slack on every edge.
    fun contains(other: PadRect): Boolean =
        other.left >= left - 0.5f && other.top >= top - 0.5f && other.right <= right + 0.5f && other.bottom <= bottom + 0.5f

    /**
     * Strict comparisons, so rectangles that only share an edge do not intersect.
     */
    fun intersects(other: PadRect): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top
}
