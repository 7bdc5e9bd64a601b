package com.obranix.ogerfiles.core.data

// Returns the stored token, or null when it is missing, blank or cannot be read.
fun TokenStore.tokenOrNull(): String? =
    runCatching { getToken()?.takeIf { it.isNotBlank() } }.getOrNull()
