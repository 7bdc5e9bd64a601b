package com.obranix.ogerfiles.core.emulation

/**
 * A face-button slot: its id, center and radius, the mapped button, and the
 * label drawn for it.
 */
class FaceSlot {
    var cx = 0f
    var cy = 0f
    var r = 0f
    var id: String = ""
    /**
     * Defaults to B until another button is assigned.
     */
    var button: JoypadButton = JoypadButton.B
    var label: String = ""
}
