package com.obranix.ogerfiles.core.emulation

/**
 * Immutable map of button -> hardware key code.
 */
data class ControllerMap(val bindings: Map<JoypadButton, Int>) {
    fun keyFor(button: JoypadButton): Int? = bindings[button]
    fun buttonFor(keyCode: Int): JoypadButton? =
        bindings.entries.firstOrNull { it.value == keyCode }?.key

    /** Binds [keyCode] to [button]. If [keyCode] was already bound elsewhere, the two buttons swap, so rebinding never duplicates a key. */
    fun withBinding(button: JoypadButton, keyCode: Int): ControllerMap {
        val previous = buttonFor(keyCode)
        // A free key, or one already on this button, just replaces the button's key.
        if (previous == null || previous == button) return copy(bindings = bindings + (button to keyCode))

        val displaced = bindings[button]
        val next = bindings.toMutableMap()
        next[button] = keyCode
        // With A=10 and B=11, binding A to 11 gives A=11 and B=10. If A had no key, B is left
        // unbound.
        if (displaced != null && displaced != keyCode) next[previous] = displaced
        else next.remove(previous) // nothing to swap back — previous button goes unbound
        return copy(bindings = next)
    }
}
