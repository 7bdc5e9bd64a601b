/*
 * Builds a RecentFilesResponse from a JSON object by reading each field through a lenient helper.
 * Any null result falls back to the same defaults the data class declares.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

// Decode-only; reads each field leniently and falls back to defaults when a value is
// missing or malformed.
object RecentFilesResponseSerializer : KSerializer<RecentFilesResponse> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RecentFilesResponse")

    override fun serialize(encoder: Encoder, value: RecentFilesResponse) {
        error("unused")
    }

    override fun deserialize(decoder: Decoder): RecentFilesResponse {
        // A body that is not a JSON object, such as an array, gives an all-default response
        // instead of throwing.
        val obj = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject
            ?: return RecentFilesResponse()
        // Entries that don't parse as integers are dropped, so ["5","x","20"] gives [5, 20].
        val allowed = obj.lenientStringList("allowed_limits")
            .mapNotNull { it.toIntOrNull() }
        return RecentFilesResponse(
            files = obj.files(),
            limit = obj.lenientNumber("limit")?.toInt() ?: 10,
            showUnlisted = obj.lenientFlag("show_unlisted", "showUnlisted") ?: false,
            canShowUnlisted = obj.lenientFlag("can_show_unlisted", "canShowUnlisted") ?: false,
            defaultLimit = obj.lenientNumber("default_limit", "defaultLimit")?.toInt() ?: 10,
            allowedLimits = allowed.ifEmpty { listOf(5, 10, 20, 50, 100) },
        )
    }
}
