package com.obranix.ogerfiles.core.emulation

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Pure geometry / bitmask math for the touch overlay, with no Android dependencies so
 * every branch is unit-testable. These functions turn a touch position inside a control's
 * rect into joypad buttons or analog axis values.
 */
object TouchControlMath {

    /**
     * Resolve [x], [y] (touch position within a [width]×[height] pad rect, origin top-left,
     * y down) to the set of d-pad directions it covers. Eight 45° wedges with ±22.5°
     * boundaries, so a diagonal lights two directions and a cardinal lights one. The
     * dead-zone rejects touches near the pad centre.
     */
    fun dpadButtons(x: Float, y: Float, width: Float, height: Float, deadZone: Float = 0.18f): Set<JoypadButton> {
        val dx = x - width / 2f
        val dy = y - height / 2f
        // The shorter side sets the radius, so the dead zone stays circular on a non-square pad: a
        // 200×100 pad gives half 50 and a dead radius of 9.
        val half = minOf(width, height) / 2f
        if (half <= 0f || hypot(dx.toDouble(), dy.toDouble()) < half * deadZone) return emptySet()

        // Counter-clockwise degrees starting at east, with screen y flipped to point up.
        var deg = atan2(-dy.toDouble(), dx.toDouble()) * 180.0 / PI
        // atan2 returns -180..180, so negatives are shifted onto 0..360: -45° (down-right) becomes
        // 315° and lands in the DOWN+RIGHT wedge.
        if (deg < 0) deg += 360.0
        return when {
            // RIGHT straddles 0°/360°, so its wedge is the only one tested with OR.
            deg >= 337.5 || deg < 22.5 -> setOf(JoypadButton.RIGHT)
            deg < 67.5 -> setOf(JoypadButton.UP, JoypadButton.RIGHT)
            deg < 112.5 -> setOf(JoypadButton.UP)
            deg < 157.5 -> setOf(JoypadButton.UP, JoypadButton.LEFT)
            deg < 202.5 -> setOf(JoypadButton.LEFT)
            deg < 247.5 -> setOf(JoypadButton.DOWN, JoypadButton.LEFT)
            deg < 292.5 -> setOf(JoypadButton.DOWN)
            else -> setOf(JoypadButton.DOWN, JoypadButton.RIGHT)
        }
    }

    /**
     * Resolve a touch in a face/shoulder cluster ([width]×[height], y down) to the layout
     * button(s) whose fractional centre is nearest. The nearest button counts if it lies
     * within [CHORD_RANGE]; the second-nearest also counts when its distance exceeds the
     * winner's by less than [CHORD_GAP] and it is itself within [CHORD_RANGE]. Returns an
     * empty set when no button is within range.
     */
    fun faceButtons(
        x: Float, y: Float,
        width: Float, height: Float,
        layout: Map<JoypadButton, Pair<Float, Float>>,
    ): Set<JoypadButton> {
        // This guards the divisions below, and a zero-sized cluster hits nothing.
        if (width <= 0f || height <= 0f) return emptySet()
        val nx = x / width
        val ny = y / height // y DOWN, aligns with the layout's top row being smaller y
        // Normalized distance from the touch point to each button centre, nearest first.
        val ranked = layout.map { (button, frac) ->
            button to hypot((nx - frac.first).toDouble(), (ny - frac.second).toDouble())
        }.sortedBy { it.second }
        // An empty layout resolves to no buttons.
        val nearest = ranked.firstOrNull() ?: return emptySet()
        if (nearest.second >= CHORD_RANGE) return emptySet()
        val out = mutableSetOf(nearest.first)
        // A runner-up almost as close as the winner chords with it.
        if (ranked.size > 1 &&
            ranked[1].second - nearest.second < CHORD_GAP &&
            ranked[1].second < CHORD_RANGE
        ) {
            // Example: winner 0.10, runner-up 0.15; the gap of 0.05 is under 0.07, so both are
            // pressed. Equal distances keep the layout's iteration order, because sortedBy is
            // stable.
            out += ranked[1].first
        }
        return out
    }

    // Normalized (0..1) radius within which a face button claims a pointer,
    // measured from the pointer to each button centre.
    private const val CHORD_RANGE = 0.42
    // Normalized slack: a runner-up whose centre-distance exceeds the winner's by less
    // than this also counts as pressed.
    private const val CHORD_GAP = 0.07

    /**
     * Resolve [x], [y] (touch position within a [width]×[height] stick rect, origin
     * top-left, y down) to an axis pair in ±[AXIS_MAX]. Inside the dead-zone both axes
     * are 0; otherwise the offset from the centre, as a fraction of the half-size, is
     * scaled to [AXIS_MAX], with offsets beyond the rim clamped to the unit circle.
     */
    fun stickAxes(x: Float, y: Float, width: Float, height: Float, deadZone: Float = 0.08f): Pair<Int, Int> {
        val half = minOf(width, height) / 2f
        if (half <= 0f) return 0 to 0
        // Both axes are divided by the shorter half, so on a 200×100 rect a touch at x=200 gives
        // dx=2 before clamping.
        var dx = (x - width / 2f) / half
        var dy = (y - height / 2f) / half
        val dist = hypot(dx, dy)
        // The dead zone is measured in the same normalized units as the rim radius of 1.
        if (dist < deadZone) return 0 to 0
        // Past the rim, keep the direction at full deflection.
        if (dist > 1f) {
            dx /= dist
            dy /= dist
        }
        // Screen y is kept, so up is negative, unlike dpadButtons. The coerceIn holds results to
        // ±32767 after rounding.
        return (dx * AXIS_MAX).roundToInt().coerceIn(-AXIS_MAX.toInt(), AXIS_MAX.toInt()) to
            (dy * AXIS_MAX).roundToInt().coerceIn(-AXIS_MAX.toInt(), AXIS_MAX.toInt())
    }

    private const val AXIS_MAX = 32767f

    /**
     * Turn the pressed C-button set into right-stick axis values: each axis is full
     * deflection toward the pressed side, or 0 when neither or both opposing buttons
     * are pressed.
     */
    fun cButtonAxes(pressed: Set<CButton>): Pair<Int, Int> {
        val x = when {
            pressed.contains(CButton.LEFT) == pressed.contains(CButton.RIGHT) -> 0
            pressed.contains(CButton.LEFT) -> -AXIS_MAX.toInt()
            else -> AXIS_MAX.toInt()
        }
        val y = when {
            pressed.contains(CButton.UP) == pressed.contains(CButton.DOWN) -> 0
            // UP maps to negative y, the same sign stickAxes gives a touch above centre.
            pressed.contains(CButton.UP) -> -AXIS_MAX.toInt()
            else -> AXIS_MAX.toInt()
        }
        return x to y
    }
}
