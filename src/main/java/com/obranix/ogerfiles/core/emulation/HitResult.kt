package com.obranix.ogerfiles.core.emulation

/**
 * Reusable hit-test result: pressed buttons, raw stick axes and UI bits.
 */
class HitResult {
    /** JoypadButton bits. */
    var mask: Int = 0

    var leftX: Int = 0
    var leftY: Int = 0
    var rightX: Int = 0
    var rightY: Int = 0

    /** UI action bits. */
    var ui: Int = 0

    /**
     * Resets every field so one instance can be reused for each hit test.
     */
    fun clear() {
        mask = 0
        leftX = 0
        leftY = 0
        rightX = 0
        rightY = 0
        ui = 0
    }

    fun isEmpty(): Boolean =
        mask == 0 && ui == 0 && leftX == 0 && leftY == 0 && rightX == 0 && rightY == 0
}
