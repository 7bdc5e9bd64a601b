/*
 * Defines six fixed themes, each keyed by a string id constant, and resolves a stored id to one of
 * them. byId first rewrites legacy ids to current ones, then searches all in order, falling back
 * to defaultTheme for null or unknown ids.
 */
package com.obranix.ogerfiles.core.emulation

object PadThemes {
    const val DEFAULT = "default"
    const val DARK = "dark"
    const val CLEAR = "clear"
    const val CLASSIC = "classic"
    const val GB_GREEN = "gb-green"
    const val HIGH_CONTRAST = "high-contrast"

    /**
     * Hex literals above 0x7FFFFFFF are typed as Long in Kotlin, so each of those needs toInt() to
     * fit the Int colour fields.
     */
    val defaultTheme = PadTheme(
        id = DEFAULT, name = "Default",
        fill = 0xFFFFFFFF.toInt(), pressed = 0xFFBDBDBD.toInt(), stroke = 0xFFFFFFFF.toInt(),
        label = 0xFF111111.toInt(),
        chip = 0xFF1B1B1B.toInt(), chipOn = 0xFF3D5AFE.toInt(),
    )
    val dark = PadTheme(
        id = DARK, name = "Dark",
        fill = 0xFF2A2A2A.toInt(), pressed = 0xFF4A4A4A.toInt(), stroke = 0xFF9E9E9E.toInt(),
        label = 0xFFF5F5F5.toInt(),
        chip = 0xFF111111.toInt(), chipOn = 0xFF90CAF9.toInt(),
    )
    /**
     * Literals that already fit in Int need no toInt(), so only the larger values here convert.
     */
    val clear = PadTheme(
        id = CLEAR, name = "Clear",
        fill = 0x22FFFFFF, pressed = 0x66FFFFFF, stroke = 0xCCFFFFFF.toInt(),
        label = 0xFFFFFFFF.toInt(),
        chip = 0x66000000, chipOn = 0xCC3D5AFE.toInt(),
    )
    /**
     * Only this theme sets buttonFills; the other five keep the empty default map.
     */
    val classic = PadTheme(
        id = CLASSIC, name = "Classic",
        fill = 0xFF3A3A3A.toInt(), pressed = 0xFFFFFFFF.toInt(), stroke = 0xFF111111.toInt(),
        label = 0xFF1A1A1A.toInt(),
        chip = 0xFF1B1B1B.toInt(), chipOn = 0xFF3D5AFE.toInt(),
        buttonFills = mapOf(
            "face-a" to 0xFFE60012.toInt(), "face-b" to 0xFFF7D308.toInt(),
            "face-x" to 0xFF2E6BFF.toInt(), "face-y" to 0xFF21A453.toInt(),
            "dpad" to 0xFF4E4E4E.toInt(), "stick" to 0xFF4E4E4E.toInt(),
        ),
    )
    val gbGreen = PadTheme(
        id = GB_GREEN, name = "Game Boy Green",
        fill = 0xFF9BBC0F.toInt(), pressed = 0xFF8BAC0F.toInt(), stroke = 0xFF0F380F.toInt(),
        label = 0xFF0F380F.toInt(),
        chip = 0xFF306230.toInt(), chipOn = 0xFF0F380F.toInt(),
    )
    val highContrast = PadTheme(
        id = HIGH_CONTRAST, name = "High Contrast",
        fill = 0xFFFFFFFF.toInt(), pressed = 0xFFFFFF00.toInt(), stroke = 0xFF000000.toInt(),
        label = 0xFF000000.toInt(),
        chip = 0xFF000000.toInt(), chipOn = 0xFFFFFF00.toInt(),
    )

    /**
     * byId searches only this list, so a theme left out here cannot be resolved by its id.
     */
    val all: List<PadTheme> = listOf(defaultTheme, dark, clear, classic, gbGreen, highContrast)

    fun byId(id: String?): PadTheme {
        // For example, "night" becomes DARK and resolves to dark, while a null id passes through
        // unchanged and then matches nothing.
        val key = when (id) {
            // Legacy theme ids map to their current replacements.
            "ice", "amber", "grape" -> DEFAULT
            "night" -> DARK
            else -> id
        }
        // Unknown ids such as "blue" find no match and fall back to defaultTheme.
        return all.firstOrNull { it.id == key } ?: defaultTheme
    }
}
