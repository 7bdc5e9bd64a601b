package com.obranix.ogerfiles.core.emulation

/**
 * The PS-style default mapping (Cross/A=B, Circle/B=A, Square/X=Y, Triangle/Y=X). It is
 * system-agnostic.
 */
object ControllerDefaults {
    /** The seeded map, identical for every system. */
    fun forSystem(system: PadSystem): ControllerMap = ControllerMap(
        mapOf(
            JoypadButton.B to ControllerKeys.BUTTON_A,
            JoypadButton.A to ControllerKeys.BUTTON_B,
            JoypadButton.Y to ControllerKeys.BUTTON_X,
            JoypadButton.X to ControllerKeys.BUTTON_Y,
            JoypadButton.L to ControllerKeys.BUTTON_L1,
            JoypadButton.R to ControllerKeys.BUTTON_R1,
            JoypadButton.L2 to ControllerKeys.BUTTON_L2,
            JoypadButton.R2 to ControllerKeys.BUTTON_R2,
            JoypadButton.L3 to ControllerKeys.BUTTON_THUMBL,
            JoypadButton.R3 to ControllerKeys.BUTTON_THUMBR,
            JoypadButton.START to ControllerKeys.BUTTON_START,
            JoypadButton.SELECT to ControllerKeys.BUTTON_SELECT,
            JoypadButton.UP to ControllerKeys.DPAD_UP,
            JoypadButton.DOWN to ControllerKeys.DPAD_DOWN,
            JoypadButton.LEFT to ControllerKeys.DPAD_LEFT,
            JoypadButton.RIGHT to ControllerKeys.DPAD_RIGHT,
        ),
    )
}
