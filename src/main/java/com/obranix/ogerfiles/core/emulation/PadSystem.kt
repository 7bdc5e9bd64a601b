package com.obranix.ogerfiles.core.emulation

/**
 * Console systems the gamepad can render a control set for, keyed by their
 * [wire] id.
 */
enum class PadSystem(val wire: String) {
    /**
     * fromWire ignores case and surrounding spaces and also accepts "psx" for PS1.
     */
    SNES("snes"), NES("nes"), GB("gb"), GBC("gbc"), GBA("gba"), PS1("ps1"), N64("n64");

    companion object {
        /** @return [SNES] for unknown or null systems. */
        fun fromWire(system: String?): PadSystem =
            when (system?.trim()?.lowercase()) {
                "snes" -> SNES
                "nes" -> NES
                "gb" -> GB
                "gbc" -> GBC
                "gba" -> GBA
                "ps1", "psx" -> PS1
                "n64" -> N64
                else -> SNES
            }
    }
}
