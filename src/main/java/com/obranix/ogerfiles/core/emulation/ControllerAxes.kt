package com.obranix.ogerfiles.core.emulation

import kotlin.math.abs

/**
 * Joystick / hat / trigger → libretro button-mask mapping. Axes arrive as unit-range floats.
 * Pure, so it is unit-testable without Android.
 */
object ControllerAxes {

    /** A trigger counts as a button press when it travels past 30%. */
    const val TRIGGER_THRESHOLD = 0.30f

    /** Hat / thumbstick-as-d-pad fire at 0.5. */
    const val HAT_THRESHOLD = 0.50f

    /** Stick deadzone for the analog axis: below it the axis is 0. */
    const val STICK_DEADZONE = 0.15f

    /** Full positive throw; libretro axes are [-32767, 32767]. */
    private const val FULL: Int = 32767

    /**
     * A stick axis in unit range → the libretro analog axis value: a deadzone-filtered, clamped
     * `Int` at [FULL] scale (`[-FULL, FULL]`).
     */
    fun stick(value: Float): Int {
        // Clamp first so out-of-range input can't scale past FULL; the deadzone test then sees the
        // clamped throw.
        val clamped = value.coerceIn(-1f, 1f)
        // The test is strict: 0.10 returns 0, while exactly 0.15 passes through.
        if (abs(clamped) < STICK_DEADZONE) return 0
        // Truncates toward zero, e.g. 0.5 gives 16383; -1 gives -32767, never -32768.
        return (clamped * FULL).toInt().coerceIn(-FULL, FULL)
    }

    /** The larger-magnitude of two throws, sign preserved (ties keep [primary]). */
    fun pick(primary: Float, alternate: Float): Float =
        if (abs(primary) >= abs(alternate)) primary else alternate

    /**
     * Hat axes to the d-pad mask. Y is treated as inverted (upward = negative), so UP is driven by a
     * negative hat Y and DOWN by a positive one.
     */
    fun hatMask(hatX: Float, hatY: Float): Int {
        var mask = 0
        // Thresholds are inclusive, so exactly 0.5 fires; opposite bits can never both be set from
        // one axis.
        if (hatX <= -HAT_THRESHOLD) mask = mask or JoypadButton.LEFT.mask
        if (hatX >= HAT_THRESHOLD) mask = mask or JoypadButton.RIGHT.mask
        if (hatY <= -HAT_THRESHOLD) mask = mask or JoypadButton.UP.mask
        if (hatY >= HAT_THRESHOLD) mask = mask or JoypadButton.DOWN.mask
        return mask
    }

    /** Left-stick-as-d-pad: same thresholds and axis signs as [hatMask]. */
    fun stickDpadMask(x: Float, y: Float): Int = hatMask(x, y)

    /** Whether an analog trigger is far enough down to count as a binary button. */
    fun triggerDown(value: Float): Boolean = value >= TRIGGER_THRESHOLD
}
