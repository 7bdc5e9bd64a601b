package com.obranix.ogerfiles.core.emulation

// Bit flags for pad UI actions.
object PadUi {
    /**
     * Distinct bits, so flags combine with or, e.g. RESET or TURBO is 5.
     */
    const val RESET = 1 shl 0
    const val HOLD = 1 shl 1
    const val TURBO = 1 shl 2
}
