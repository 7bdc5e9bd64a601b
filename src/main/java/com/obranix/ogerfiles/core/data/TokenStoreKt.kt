package com.obranix.ogerfiles.core.data

// Returns the stored token, or null when it is missing, blank or cannot be read.
fun TokenStore.tokenOrNull(): String? =
    runCatching { token?.takeIf { it.isNotBlank() } }.getOrNull()
