package com.obranix.ogerfiles.core.emulation

// Pad orientation, with its string form.
enum class PadOrientation(val wire: String) {
    /**
     * orientationOf returns LANDSCAPE for square areas, so PORTRAIT means strictly taller than
     * wide.
     */
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
}
