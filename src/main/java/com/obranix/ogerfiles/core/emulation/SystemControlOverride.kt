package com.obranix.ogerfiles.core.emulation

import kotlinx.serialization.Serializable

/**
 * Per-system control overrides. Every field is optional and defaults to null.
 */
@Serializable
data class SystemControlOverride(
    val opacity: Float? = null,
    val scale: Float? = null,
    val hapticsEnabled: Boolean? = null,
    val hapticStrength: Float? = null,
    val themeId: String? = null,
    val showLabels: Boolean? = null,
    val pressedHighlight: String? = null,
    val turboHz: Int? = null,
)
