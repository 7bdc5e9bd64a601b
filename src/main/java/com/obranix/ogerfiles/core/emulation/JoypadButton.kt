/*
 * Gives each libretro joypad button one bit, B at bit 0 through R3 at bit 15, so pressed buttons
 * OR together into a single 16-bit word.
 */
package com.obranix.ogerfiles.core.emulation

/**
 * The libretro joypad buttons in RETRO_DEVICE_ID_JOYPAD order; [mask] is the button's bit in the
 * input word the native side reads. Entry names are stored in controller maps.
 */
enum class JoypadButton(val mask: Int) {
    /**
     * The declaration order matters, because each mask equals 1 shl ordinal.
     */
    B(1 shl 0),
    Y(1 shl 1),
    SELECT(1 shl 2),
    START(1 shl 3),
    UP(1 shl 4),
    DOWN(1 shl 5),
    LEFT(1 shl 6),
    RIGHT(1 shl 7),
    A(1 shl 8),
    X(1 shl 9),
    L(1 shl 10),
    R(1 shl 11),
    L2(1 shl 12),
    R2(1 shl 13),
    L3(1 shl 14),
    R3(1 shl 15),
}
