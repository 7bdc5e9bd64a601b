package com.obranix.ogerfiles.core.emulation

/**
 * Pure layout editing math.
 *
 * Frames (`UnitFrame` = top-left x/y + size w/h) are in design units.
 * Gesture deltas are in screen pixels, so they are converted to design units
 * (via the live unit size) before touching the frames.
 *
 * Units of a group move together (see [offsetChildren]).
 */
object LayoutEdit {
    /** Move a single unit by a pixel delta. */
    fun move(frame: UnitFrame, dxPx: Float, dyPx: Float, unit: Float): UnitFrame {
        // A unit size of 1 px or less, including zero, leaves the frame unchanged, so the division
        // never runs on a zero size. For example, dx 30 px at unit 15 moves x by 2.
        if (unit <= 1f) return frame
        return frame.copy(x = frame.x + dxPx / unit, y = frame.y + dyPx / unit)
    }

    /**
     * Resize a single unit by a pixel delta, dividing the delta by the
     * interface [scale] (at least 0.05) so the size follows the finger.
     */
    fun resize(frame: UnitFrame, dwPx: Float, dhPx: Float, unit: Float, scale: Float): UnitFrame {
        if (unit <= 1f) return frame
        // The 0.05 floor keeps a near-zero scale from blowing up the delta. For example, dw 40 px,
        // unit 20 and scale 0.5 add 4 to w.
        val s = scale.coerceAtLeast(0.05f)
        return frame.copy(w = frame.w + (dwPx / unit) / s, h = frame.h + (dhPx / unit) / s)
    }

    /**
     * Clamp a frame fully inside the viewport [0,vw]x[0,vh] (design units),
     * enforcing a minimum size.
     */
    fun clamp(frame: UnitFrame, widthUnits: Float, heightUnits: Float): UnitFrame {
        // Upper bounds are floored at the minimum size so coerceIn never gets a max below its min,
        // which would throw.
        val w = frame.w.coerceIn(0.06f, widthUnits.coerceAtLeast(0.06f))
        val h = frame.h.coerceIn(0.05f, heightUnits.coerceAtLeast(0.05f))
        // Size is clamped first so the x range uses the final width. A frame as wide as the
        // viewport is pinned at x = 0.
        val x = frame.x.coerceIn(0f, (widthUnits - w).coerceAtLeast(0f))
        val y = frame.y.coerceIn(0f, (heightUnits - h).coerceAtLeast(0f))
        return frame.copy(x = x, y = y, w = w, h = h)
    }

    /**
     * While dragging a group as one unit, each member keeps its relative layout.
     * `groupOrigin`/`groupNow` are the group bounds before/after this gesture's
     * delta. A move translates the child by the group's offset; a resize scales
     * the child's offset from the group centre and its size by the group's
     * size ratio.
     */
    fun offsetChildren(
        groupOrigin: UnitFrame,
        groupNow: UnitFrame,
        child: UnitFrame,
        resize: Boolean,
    ): UnitFrame {
        if (!resize) {
            return child.copy(
                x = child.x + (groupNow.x - groupOrigin.x),
                y = child.y + (groupNow.y - groupOrigin.y),
            )
        }
        // A near-zero origin size would make the scale ratios explode, so the child is left as is.
        if (groupOrigin.w <= 0.001f || groupOrigin.h <= 0.001f) return child
        val sx = groupNow.w / groupOrigin.w
        val sy = groupNow.h / groupOrigin.h
        val ocx = groupOrigin.x + groupOrigin.w / 2f
        val ocy = groupOrigin.y + groupOrigin.h / 2f
        val ncx = groupNow.x + groupNow.w / 2f
        val ncy = groupNow.y + groupNow.h / 2f
        val ccx = child.x + child.w / 2f
        val ccy = child.y + child.h / 2f
        // Relative offset from original group center, scaled to the resized group
        // bounds, then re-anchored at the new group center.
        val nw = (child.w * sx).coerceAtLeast(0.02f)
        val nh = (child.h * sy).coerceAtLeast(0.02f)
        // For example, a group going from x 0, w 4 to x 0, w 8 gives sx 2. A child centred at 3
        // sits 1 from the old centre 2, so it lands at 4 + 2 = 6.
        val nx = ncx + (ccx - ocx) * sx - nw / 2f
        val ny = ncy + (ccy - ocy) * sy - nh / 2f
        return child.copy(x = nx, y = ny, w = nw, h = nh)
    }
}
