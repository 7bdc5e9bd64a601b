package com.obranix.ogerfiles.core.emulation

/**
 * `wire` is the short lowercase id used to name a system; `displayName` is
 * the human-readable name.
 */
enum class EmulatorSystem(val wire: String, val displayName: String) {
    NES("nes", "NES"),
    SNES("snes", "SNES"),
    N64("n64", "Nintendo 64"),
    PSX("psx", "PlayStation"),
    GB("gb", "Game Boy"),
    GBC("gbc", "Game Boy Color"),
    GBA("gba", "Game Boy Advance");

    companion object {
        /** Parses a wire id, also accepting the "ps1" spelling. */
        fun fromWire(name: String?): EmulatorSystem? {
            if (name == null) return null
            // Trimmed and lowercased first, so " Nes " matches NES; an unknown id or null yields
            // null.
            val n = name.trim().lowercase()
            if (n == "ps1") return PSX
            return entries.firstOrNull { it.wire == n }
        }
    }
}
