/*
 * Bundles a theme's id, name, colour ints and optional keyed fill overrides.
 */
package com.obranix.ogerfiles.core.emulation

data class PadTheme(
    val id: String,
    val name: String,
    val fill: Int,
    val pressed: Int,
    val stroke: Int,
    val label: Int,
    val chip: Int,
    val chipOn: Int,
    val buttonFills: Map<String, Int> = emptyMap(),
)
