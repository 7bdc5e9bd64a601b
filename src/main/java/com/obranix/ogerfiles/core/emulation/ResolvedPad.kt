package com.obranix.ogerfiles.core.emulation

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Resolved pad geometry for one controller context: the group rects, the face and rect-pad slots,
 * and the hit path that reads them.
 *
 * Fixed capacities: 6 faces, 6 combos, 8 rect pads.
 */
class ResolvedPad {
    var system: PadSystem = PadSystem.SNES
    var orientation: PadOrientation = PadOrientation.PORTRAIT

    /** Safe area (from [SafeArea]). */
    var safe: PadRect = PadRect(0f, 0f, 0f, 0f)

    /** D-pad group rect; optional. */
    var dpad: PadRect = PadRect(0f, 0f, 0f, 0f)
    var hasDpad: Boolean = false

    /** Thumbstick group rect; optional. */
    var stick: PadRect = PadRect(0f, 0f, 0f, 0f)
    var hasStick: Boolean = false

    /** C-button cluster, read as right-stick sectors; optional. */
    var cCluster: PadRect = PadRect(0f, 0f, 0f, 0f)
    var hasC: Boolean = false

    /** Face cluster rect (enclosing the face buttons) and the individual face hit slots. */
    var faceCluster: PadRect = PadRect(0f, 0f, 0f, 0f)
    /**
     * faceCount must stay ≤ 6, comboCount ≤ 6 and padCount ≤ 8. Larger counts index past the fixed
     * arrays.
     */
    var faceCount: Int = 0
    val faces = Array(6) { FaceSlot() }

    /** Combo pairs: two face buttons pressed together by a touch between them. */
    var comboCount: Int = 0
    /**
     * Only indices below faceCount refer to current faces.
     */
    val comboA = IntArray(6)   // indices into [faces]
    val comboB = IntArray(6)

    /** Rect-pad hit rects. */
    var padCount: Int = 0
    val pads = Array(8) { RectSlot() }

    /** System panel buttons. */
    var reset: PadRect = PadRect(0f, 0f, 0f, 0f)
    var hold: PadRect = PadRect(0f, 0f, 0f, 0f)
    var turbo: PadRect = PadRect(0f, 0f, 0f, 0f)

    fun face(button: JoypadButton): FaceSlot? {
        // With duplicate buttons, the first slot wins.
        for (i in 0 until faceCount) if (faces[i].button == button) return faces[i]
        return null
    }

    /** The smallest clear gap between any combo partner pair — [Float.MAX_VALUE] if none. */
    fun minComboGap(): Float {
        var best = Float.MAX_VALUE
        for (i in 0 until comboCount) {
            val a = faces[comboA[i]]
            val b = faces[comboB[i]]
            // Negative when the two circles overlap.
            val gap = hypot(a.cx - b.cx, a.cy - b.cy) - a.r - b.r
            if (gap < best) best = gap
        }
        return best
    }

    /** Tight bounding rect over only the face buttons' circles (centre ± r), not the wider
     * [faceCluster]; an empty rect when there are no faces. */
    fun faceInkBounds(): PadRect {
        if (faceCount == 0) return PadRect(0f, 0f, 0f, 0f)
        var left = Float.POSITIVE_INFINITY
        var top = Float.POSITIVE_INFINITY
        var right = Float.NEGATIVE_INFINITY
        var bottom = Float.NEGATIVE_INFINITY
        for (i in 0 until faceCount) {
            val f = faces[i]
            left = minOf(left, f.cx - f.r)
            top = minOf(top, f.cy - f.r)
            right = max(right, f.cx + f.r)
            bottom = max(bottom, f.cy + f.r)
        }
        return PadRect(left, top, right, bottom)
    }

    /**
     * True if every present group lies inside [bounds]: d-pad, stick, C cluster, the face cluster
     * and each individual face circle, every pad's rect, and the system panel.
     */
    fun containedIn(bounds: PadRect): Boolean {
        if (hasDpad && !bounds.contains(dpad)) return false
        if (hasStick && !bounds.contains(stick)) return false
        if (hasC && !bounds.contains(cCluster)) return false
        if (faceCount > 0 && !bounds.contains(faceCluster)) return false
        for (i in 0 until faceCount) {
            val f = faces[i]
            if (!bounds.contains(PadRect(f.cx - f.r, f.cy - f.r, f.cx + f.r, f.cy + f.r))) return false
        }
        for (i in 0 until padCount) {
            if (!bounds.contains(pads[i].rect)) return false
        }
        // The panel rects have no presence flag, so they are always checked.
        return bounds.contains(reset) && bounds.contains(hold) && bounds.contains(turbo)
    }

    /** Do any two present groups overlap. */
    fun groupsOverlap(): Boolean {
        val rects = ArrayList<PadRect>(8)
        if (hasDpad) rects += dpad
        if (hasStick) rects += stick
        if (faceCount > 0) rects += faceCluster
        if (hasC) rects += cCluster
        for (i in 0 until padCount) rects += pads[i].rect
        // The panel rects are always included, as in containedIn.
        rects += reset
        rects += hold
        rects += turbo
        for (i in rects.indices) for (j in i + 1 until rects.size) {
            if (rects[i].intersects(rects[j])) return true
        }
        return false
    }

    /** Topmost editable element under `(x,y)`, and whether the point is on its resize handle
     * (true) or on the element body (false). */
    fun editHit(x: Float, y: Float): EditHit? {
        // 1) action handles own their rects; the first match wins.
        if (faceCount > 0 && handleRect(faceCluster).contains(x, y)) return EditHit("face-cluster", true)
        for (i in 0 until padCount) {
            val id = pads[i].id
            if (handleRect(pads[i].rect).contains(x, y)) return EditHit(id, true)
        }
        if (hasC && handleRect(cCluster).contains(x, y)) return EditHit("c-cluster", true)
        if (hasStick && handleRect(stick).contains(x, y)) return EditHit("stick", true)
        if (hasDpad && handleRect(dpad).contains(x, y)) return EditHit("dpad", true)
        // 2) element bodies under the point; round elements answer only inside their circle, so
        // their square's empty corners fall through.
        if (faceCount > 0 && faceCluster.contains(x, y)) return EditHit("face-cluster", false)
        for (i in 0 until padCount) {
            val id = pads[i].id
            if (pads[i].rect.contains(x, y)) return EditHit(id, false)
        }
        if (hasC && circleContains(cCluster, x, y)) return EditHit("c-cluster", false)
        if (hasStick && circleContains(stick, x, y)) return EditHit("stick", false)
        if (hasDpad && circleContains(dpad, x, y)) return EditHit("dpad", false)
        return null
    }

    /** Collect each editable element's action-handle rect (exactly the rectangle [editHit] treats
     * as the handle) in the order face cluster, pads, C cluster, stick, dpad. */
    fun editHandles(out: MutableList<PadRect>) {
        out.clear()
        if (faceCount > 0) out.add(handleRect(faceCluster))
        for (i in 0 until padCount) {
            out.add(handleRect(pads[i].rect))
        }
        if (hasC) out.add(handleRect(cCluster))
        if (hasStick) out.add(handleRect(stick))
        if (hasDpad) out.add(handleRect(dpad))
    }

    private fun handleRect(r: PadRect): PadRect {
        // The handle is the bottom-right square, 28% of the shorter side but at least 18. A
        // 200×100 rect gets 28; a 50×50 rect gets 18.
        val handlePx = max(18f, minOf(r.width, r.height) * 0.28f)
        return PadRect(r.right - handlePx, r.bottom - handlePx, r.right, r.bottom)
    }

    private inline fun forEachEditable(block: (id: String, rect: PadRect, round: Boolean) -> Unit) {
        if (faceCount > 0) block("face-cluster", faceCluster, false)
        for (i in 0 until padCount) block(pads[i].id, pads[i].rect, false)
        if (hasC) block("c-cluster", cCluster, true)
        if (hasStick) block("stick", stick, true)
        if (hasDpad) block("dpad", dpad, true)
    }

    /**
     * The allocation-free hit path. The system panel wins outright; otherwise face circles take
     * priority over combo discs, rect pads add their masks, the C cluster sets the right axes, the
     * stick sets the left axes (and ends the test), and the d-pad adds its direction mask.
     */
    fun hit(x: Float, y: Float, out: HitResult) {
        out.clear()
        // A NaN coordinate leaves the cleared result.
        if (x.isNaN() || y.isNaN()) return

        // 1) System panel buttons.
        if (reset.contains(x, y)) {
            out.ui = PadUi.RESET
            return
        }
        if (hold.contains(x, y)) {
            out.ui = PadUi.HOLD
            return
        }
        if (turbo.contains(x, y)) {
            out.ui = PadUi.TURBO
            return
        }

        // 2) Face buttons and combos, then rect pads, C cluster, stick and d-pad.
        out.mask = faceMask(x, y)
        // Overlapping pads OR all their masks.
        for (i in 0 until padCount) if (pads[i].rect.contains(x, y)) out.mask = out.mask or pads[i].mask
        if (hasC && circleContains(cCluster, x, y)) {
            sectorAxes(cCluster, x, y)
            out.rightX = axisX
            out.rightY = axisY
        }
        if (hasStick && circleContains(stick, x, y)) {
            stickAxes(stick, x, y)
            out.leftX = axisX
            out.leftY = axisY
            // Returning here keeps a point on the stick from also adding a d-pad direction where
            // the two circles overlap.
            return
        }
        if (hasDpad && circleContains(dpad, x, y)) out.mask = out.mask or dpadMask(dpad, x, y)
    }

    private fun faceMask(x: Float, y: Float): Int {
        var single = 0
        for (i in 0 until faceCount) {
            val f = faces[i]
            val dx = x - f.cx
            val dy = y - f.cy
            if (dx * dx + dy * dy <= f.r * f.r) single = single or f.button.mask
        }
        // A hit on any face circle beats every combo, so combo bands count only in the gap between
        // buttons. Overlapping face circles OR their masks together.
        if (single != 0) return single
        for (i in 0 until comboCount) {
            val a = faces[comboA[i]]
            val b = faces[comboB[i]]
            if (inCombo(x, y, a, b)) return a.button.mask or b.button.mask
        }
        return 0
    }

    private fun circleContains(rect: PadRect, x: Float, y: Float): Boolean {
        val radius = minOf(rect.width, rect.height) * 0.5f
        if (radius <= 0f) return false
        val dx = x - rect.centerX
        val dy = y - rect.centerY
        return dx * dx + dy * dy <= radius * radius
    }

    private fun dpadMask(rect: PadRect, x: Float, y: Float): Int {
        val radius = minOf(rect.width, rect.height) * 0.5f
        if (radius <= 0f) return 0
        val dx = x - rect.centerX
        val dy = y - rect.centerY
        val distance = hypot(dx.toDouble(), dy.toDouble())
        // Dead zone of 18% of the radius. With radius 100, a distance under 18 or over 100 gives
        // no direction.
        if (distance < radius * DPAD_DEAD || distance > radius) return 0
        // Screen y grows downward, so dy is negated to make up 90°. A point 10 above the centre
        // gives atan2(10, 0) = 90°, which is UP.
        var deg = atan2(-dy.toDouble(), dx.toDouble()) * 180.0 / PI
        if (deg < 0.0) deg += 360.0
        // Eight 45° sectors centred on the axes. The diagonal sectors set two direction bits.
        return when {
            deg >= 337.5 || deg < 22.5 -> JoypadButton.RIGHT.mask
            deg < 67.5 -> JoypadButton.UP.mask or JoypadButton.RIGHT.mask
            deg < 112.5 -> JoypadButton.UP.mask
            deg < 157.5 -> JoypadButton.UP.mask or JoypadButton.LEFT.mask
            deg < 202.5 -> JoypadButton.LEFT.mask
            deg < 247.5 -> JoypadButton.DOWN.mask or JoypadButton.LEFT.mask
            deg < 292.5 -> JoypadButton.DOWN.mask
            else -> JoypadButton.DOWN.mask or JoypadButton.RIGHT.mask
        }
    }

    /**
     * Scratch outputs for sectorAxes and stickAxes, which return two values without allocating.
     * Each call overwrites both, so read them right after the call.
     */
    private var axisX = 0
    private var axisY = 0

    private fun sectorAxes(rect: PadRect, x: Float, y: Float) {
        val mask = dpadMask(rect, x, y)
        axisX = when {
            // dpadMask never sets both LEFT and RIGHT, or both UP and DOWN, so each axis takes one
            // value. Up and left are negative.
            mask and JoypadButton.LEFT.mask != 0 -> -STICK_FULL
            mask and JoypadButton.RIGHT.mask != 0 -> STICK_FULL
            else -> 0
        }
        axisY = when {
            mask and JoypadButton.UP.mask != 0 -> -STICK_FULL
            mask and JoypadButton.DOWN.mask != 0 -> STICK_FULL
            else -> 0
        }
    }

    private fun stickAxes(rect: PadRect, x: Float, y: Float) {
        val radius = minOf(rect.width, rect.height) * 0.5f
        if (radius <= 0f) {
            axisX = 0
            axisY = 0
            return
        }
        var nx = (x - rect.centerX) / radius
        var ny = (y - rect.centerY) / radius
        val magnitude = hypot(nx.toDouble(), ny.toDouble()).toFloat()
        // Inside 8% of the radius both axes are 0.
        if (magnitude < STICK_DEAD) {
            axisX = 0
            axisY = 0
            return
        }
        // Scales back onto the unit circle only when past the edge, keeping the direction. With
        // radius 50 and the point 25 right of centre, nx = 0.5 gives axisX 16384.
        if (magnitude > 1f) {
            nx /= magnitude
            ny /= magnitude
        }
        axisX = (nx * STICK_FULL).roundToInt().coerceIn(-STICK_FULL, STICK_FULL)
        axisY = (ny * STICK_FULL).roundToInt().coerceIn(-STICK_FULL, STICK_FULL)
    }

    companion object {
        private const val DPAD_DEAD = 0.18f
        private const val STICK_DEAD = 0.08f
        private const val STICK_FULL = 32767

        /**
         * True if `(x,y)` lies in the band between the two buttons' circles along the line joining
         * their centres, within 0.9 of the smaller radius of that line.
         */
        fun inCombo(x: Float, y: Float, a: FaceSlot, b: FaceSlot): Boolean {
            val gx = b.cx - a.cx
            val gy = b.cy - a.cy
            val len2 = gx * gx + gy * gy
            // Centres less than 1 apart give no band.
            if (len2 <= 1f) return false

            val len = sqrt(len2)
            // t is the projection onto the centre line: 0 at a's centre, 1 at b's.
            val t = ((x - a.cx) * gx + (y - a.cy) * gy) / len2
            // The band spans from a's edge to b's edge, with 0.01 of slack. With r = 20 and the
            // centres 100 apart, it runs from t = 0.19 to 0.81, with a reach of 18. Touching or
            // overlapping circles give start >= end, so there is no band.
            val start = a.r / len - 0.01f
            val end = 1f - b.r / len + 0.01f
            if (start >= end || t < start || t > end) return false

            val lx = a.cx + gx * t
            val ly = a.cy + gy * t
            val px = x - lx
            val py = y - ly
            val reach = minOf(a.r, b.r) * 0.9f
            return px * px + py * py <= reach * reach
        }
    }
}
