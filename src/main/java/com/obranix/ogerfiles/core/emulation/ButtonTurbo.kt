/*
 * Tracks which face buttons have turbo enabled: while armed, a press toggles only its bits within
 * TurboGate.FACES, and every assigned hz value passes through TurboGate.clampHz.
 */
package com.obranix.ogerfiles.core.emulation

class ButtonTurbo {
    var armed: Boolean = false
        private set
    private var enabled: Int = 0

    var hz: Int = TurboGate.DEFAULT_HZ
        set(value) { field = TurboGate.clampHz(value) }

    fun armToggle() { armed = !armed }

    fun onPress(mask: Int): Boolean {
        val faces = mask and TurboGate.FACES
        if (!armed || faces == 0) return false
        enabled = enabled xor faces
        return true
    }

    fun enabledMask(): Int = enabled
}
