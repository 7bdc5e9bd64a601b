package com.obranix.ogerfiles.core.emulation

/**
 * Joypad-presence rules: virtual devices are never admitted.
 */
object ControllerPresence {

    /**
     * True for a non-virtual device that reports a gamepad, joystick, D-pad or keyboard source.
     */
    fun acceptsInput(
        gamepad: Boolean,
        joystick: Boolean,
        dpad: Boolean,
        keyboard: Boolean,
        virtual: Boolean,
    ): Boolean = if (virtual) false else gamepad || joystick || dpad || keyboard

    /**
     * True for a non-virtual gamepad or joystick that also has gamepad buttons.
     */
    fun countsAsConnected(
        gamepad: Boolean,
        joystick: Boolean,
        gamepadButtons: Boolean,
        virtual: Boolean,
    ): Boolean = if (virtual) false else gamepadButtons && (gamepad || joystick)
}
