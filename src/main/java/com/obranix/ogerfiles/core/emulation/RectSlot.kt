/*
 * Mutable holder of a mask, id, label and layout rectangle.
 */
package com.obranix.ogerfiles.core.emulation

class RectSlot {
    var mask = 0
    var id = ""
    var label = ""
    var rect = PadRect(0f, 0f, 0f, 0f)
}
