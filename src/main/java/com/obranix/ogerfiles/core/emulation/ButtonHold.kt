/*
 * Keeps a mask of latched button bits: while armed, each nonzero press toggles its bits in that
 * mask.
 */
package com.obranix.ogerfiles.core.emulation

class ButtonHold {
    var armed: Boolean = false
        private set
    private var latched: Int = 0

    fun armToggle() { armed = !armed }

    fun onPress(mask: Int): Boolean {
        if (!armed || mask == 0) return false
        latched = latched xor mask
        return true
    }

    fun mask(): Int = latched

    fun clearLatches() { latched = 0 }
}
