/*
 * Checks a cloud-save id and returns the trimmed id when it passes the character and length rule,
 * or null when it does not.
 */
package com.obranix.ogerfiles.core.emulation

/**
 * Trims [id] and returns it if it consists of 1–50 lowercase letters, digits, `-` or `_`;
 * otherwise null.
 */
fun cloudSaveId(id: String): String? {
    val safe = id.trim()
    // Example: " zelda_1 " gives "zelda_1"; "Zelda" gives null because uppercase fails.
    return safe.takeIf { it.matches(Regex("[a-z0-9_-]{1,50}")) }
}
