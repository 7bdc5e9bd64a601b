/*
 * Builds layout keys as "<family>-<orientation wire>" and folds GBC into the GB family so that
 * both share one stored layout; normalize rewrites any "gbc-" prefixed key to "gb-".
 */
package com.obranix.ogerfiles.core.emulation

object ControlLayoutKeys {
    // GBC shares its control layout with GB.
    fun family(system: PadSystem): String = when (system) {
        PadSystem.GBC -> PadSystem.GB.wire
        else -> system.wire
    }

    fun key(system: PadSystem, orientation: PadOrientation): String =
        "${family(system)}-${orientation.wire}"

    fun normalize(key: String): String =
        if (key.startsWith("gbc-")) "gb-${key.removePrefix("gbc-")}" else key
}
