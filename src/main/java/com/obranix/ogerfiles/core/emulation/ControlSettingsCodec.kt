/*
 * Converts ControlSettings to and from JSON and sanitizes them on both paths; decode never throws
 * and returns default settings for null, blank or malformed text.
 */
package com.obranix.ogerfiles.core.emulation

import kotlinx.serialization.json.Json

object ControlSettingsCodec {
    /**
     * Unknown keys are ignored and lenient parsing is on, so text with extra or loosely formatted
     * fields still decodes.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        explicitNulls = false
    }

    fun encode(settings: ControlSettings): String =
        json.encodeToString(ControlSettings.serializer(), settings.sanitized())

    fun decode(text: String?): ControlSettings {
        if (text.isNullOrBlank()) return ControlSettings()
        return try {
            json.decodeFromString(ControlSettings.serializer(), text).sanitized()
        } catch (_: Exception) {
            ControlSettings()
        }
    }
}
