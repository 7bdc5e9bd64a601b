package com.obranix.ogerfiles.core.emulation

/** Per-control tint for the emulator overlay: a small set of swatches and the overlay targets. */
object ControlTints {

    /** ARGB colors offered in the picker; the first entry is the default (no tint). */
    val swatches: List<Pair<String, Int?>> = listOf(
        "Default" to null,
        "Red" to 0xFFE53935.toInt(),
        "Yellow" to 0xFFFDD835.toInt(),
        "Green" to 0xFF43A047.toInt(),
        "Blue" to 0xFF1E88E5.toInt(),
        "White" to 0xFFFFFFFF.toInt(),
    )

    /** Ordered editable overlay targets for a [system]. */
    fun targets(system: PadSystem): List<String> = when (system) {
        // Every id in these lists also appears in [knownIds]; a new target has to be added in both
        // places.
        PadSystem.SNES -> listOf(
            "dpad", "face-y", "face-x", "face-a", "face-b",
            "shoulder-l", "shoulder-r", "menu-select", "menu-start",
        )
        PadSystem.PS1 -> listOf(
            "dpad", "face-y", "face-x", "face-a", "face-b",
            "shoulder-l2", "shoulder-l", "shoulder-r2", "shoulder-r",
            "menu-select", "menu-start",
        )
        // N64 has no dpad, face-a or face-x entry: the stick and c-cluster take those places.
        PadSystem.N64 -> listOf(
            "stick", "face-y", "face-b", "c-cluster",
            "shoulder-z", "shoulder-l", "shoulder-r", "menu-start",
        )
        PadSystem.GBA -> listOf(
            "dpad", "face-b", "face-a", "shoulder-l", "shoulder-r",
            "menu-select", "menu-start",
        )
        // These three systems share one list, so a change here affects all of them.
        PadSystem.NES, PadSystem.GB, PadSystem.GBC -> listOf(
            "dpad", "face-b", "face-a", "menu-select", "menu-start",
        )
    }

    /** Every overlay target id we know how to tint. */
    val knownIds: Set<String> = setOf(
        "dpad", "stick", "face-a", "face-b", "face-x",
        "face-y", "c-cluster", "shoulder-l", "shoulder-r",
        "shoulder-l2", "shoulder-r2", "shoulder-z",
        "menu-start", "menu-select",
    )
}
