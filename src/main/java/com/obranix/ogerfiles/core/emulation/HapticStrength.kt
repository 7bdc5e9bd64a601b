package com.obranix.ogerfiles.core.emulation

/**
 * How a rumble strength maps onto the vibrator, both as a duration and as an
 * amplitude.
 */
object HapticStrength {
    /** Milliseconds to vibrate for [strength], clamped to 0..1: 8 to 32. */
    fun durationMillis(strength: Float): Long =
        (strength.coerceIn(0f, 1f) * 24f + 8f).toLong()

    /** The vibrator amplitude for [strength], clamped to 0..1, on a 1 to 255 scale. */
    fun amplitude(strength: Float): Int =
        (1 + strength.coerceIn(0f, 1f) * 254f).toInt()
}
