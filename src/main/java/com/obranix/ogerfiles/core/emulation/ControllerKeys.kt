/*
 * Holds fixed Android controller key codes and one lookup table that supplies both a readable
 * label and the known-or-not check for any key code.
 */
package com.obranix.ogerfiles.core.emulation

/** Android key codes of physical controller buttons, with display names. */
object ControllerKeys {
    const val DPAD_UP = 19
    const val DPAD_DOWN = 20
    const val DPAD_LEFT = 21
    const val DPAD_RIGHT = 22
    const val BUTTON_L1 = 102
    const val BUTTON_R1 = 103
    const val BUTTON_L2 = 104
    const val BUTTON_R2 = 105
    const val BUTTON_THUMBL = 106
    const val BUTTON_THUMBR = 107
    const val BUTTON_START = 108
    const val BUTTON_SELECT = 109
    const val BUTTON_A = 96
    const val BUTTON_B = 97
    const val BUTTON_X = 99
    const val BUTTON_Y = 100

    /**
     * This single table backs both name and known, so a constant added above without an entry here
     * is reported as unknown and labelled by number, for example Key 110.
     */
    private val names = mapOf(
        DPAD_UP to "D-pad up",
        DPAD_DOWN to "D-pad down",
        DPAD_LEFT to "D-pad left",
        DPAD_RIGHT to "D-pad right",
        BUTTON_A to "Button A",
        BUTTON_B to "Button B",
        BUTTON_X to "Button X",
        BUTTON_Y to "Button Y",
        BUTTON_L1 to "L",
        BUTTON_R1 to "R",
        BUTTON_L2 to "L2",
        BUTTON_R2 to "R2",
        BUTTON_THUMBL to "Left stick click",
        BUTTON_THUMBR to "Right stick click",
        BUTTON_START to "Start",
        BUTTON_SELECT to "Select",
    )

    /**
     * True only for codes present in names, so 96 is known but 98 is not.
     */
    fun known(keyCode: Int) = keyCode in names

    /** Display name for [keyCode], or a generic "Key N" label for unnamed codes. */
    fun name(keyCode: Int) = names[keyCode] ?: "Key $keyCode"
}
