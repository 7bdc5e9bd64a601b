package com.obranix.ogerfiles.core.emulation

/**
 * Pure turbo math for autofire — no Android, no Compose, so it is unit-testable without a
 * device. The caller supplies the clock in nanoseconds.
 *
 * During the off phase the turbo-enabled face/shoulder bits are cleared from the mask, so
 * a held turbo button flickers between pressed and released.
 */
object TurboGate {
    const val DEFAULT_HZ = 12
    const val MIN_HZ = 6
    const val MAX_HZ = 15

    /** The 8 face/shoulder bits turbo may gate — never the dpad or start. */
    val FACES = JoypadButton.B.mask or JoypadButton.Y.mask or JoypadButton.A.mask or
        JoypadButton.X.mask or JoypadButton.L.mask or JoypadButton.R.mask or
        JoypadButton.L2.mask or JoypadButton.R2.mask

    fun clampHz(hz: Int): Int = hz.coerceIn(MIN_HZ, MAX_HZ)

    /** Hz = full cycles per second; a cycle is on(half)+off(half) = two phases. */
    fun halfPeriodNanos(hz: Int): Long = 1_000_000_000L / (clampHz(hz).toLong() * 2)

    /** Even half-period = on; a non-positive half-period is always on. */
    fun phaseOn(nowNanos: Long, hz: Int): Boolean {
        // Example: 12 Hz gives 1e9 / 24 = 41,666,666 ns per phase, so the bits are on for about
        // 41.7 ms and off for the same.
        val halfPeriod = halfPeriodNanos(hz)
        if (halfPeriod <= 0L) return true
        // Long division truncates toward zero, so a negative clock does not alternate the same way
        // around 0.
        return (nowNanos / halfPeriod) % 2L == 0L
    }

    /**
     * Apply turbo to one latched word: in the off phase, clear the turbo-enabled
     * face/shoulder bits; otherwise return the mask unchanged.
     */
    fun apply(mask: Int, turboButtons: Int, phaseOn: Boolean): Int {
        // Bits outside FACES are dropped, so the dpad and start never flicker even when requested.
        val turbo = FACES and turboButtons
        // Example: if A and B are held and only A is turbo, the off phase clears A and B stays
        // pressed.
        return if (phaseOn || turbo == 0) mask else (mask and turbo.inv())
    }
}
