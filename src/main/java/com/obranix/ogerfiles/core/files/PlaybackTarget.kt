package com.obranix.ogerfiles.core.files

/** Playable media target plus whether fetching it requires authentication. */
data class PlaybackTarget(
    val url: String,
    /** True for the API-resolved media URL that must be requested with authentication. */
    val authenticated: Boolean,
)
