/*
 * Maps the theme choice to and from a lowercase stored string.
 */
package com.obranix.ogerfiles.core.data

/**
 * Persisted UI theme selection.
 */
enum class ThemeMode {
    System,
    Light,
    Dark;

    fun storageValue(): String = name.lowercase()

    companion object {
        // Null, unknown values and "system" all fall back to System.
        fun fromStorage(value: String?): ThemeMode =
            when (value) {
                "light" -> Light
                "dark" -> Dark
                else -> System
            }
    }
}
