package com.obranix.ogerfiles.core.network

import kotlinx.serialization.Serializable

/**
 * Parsed by hand through [MeResponseSerializer]: the user may come bare
 * (the user object itself) or wrapped (`{ "user": {...} }`).
 */
@Serializable(with = MeResponseSerializer::class)
data class MeResponse(
    val user: User = User(),
)
