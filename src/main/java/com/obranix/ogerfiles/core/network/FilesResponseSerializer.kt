/*
 * Decodes a paged file listing from a top-level JSON object leniently, using each setting's
 * fallback when it is absent.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

object FilesResponseSerializer : KSerializer<FilesResponse> {
    override val descriptor = buildClassSerialDescriptor("FilesResponse")
    override fun serialize(encoder: Encoder, value: FilesResponse) = error("unused")
    override fun deserialize(decoder: Decoder): FilesResponse {
        // A body that is not a JSON object yields an empty page with limit 25 and offset 0.
        val data = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject ?: return FilesResponse()
        // Each flag is looked up under both its snake_case and camelCase key and stays null when
        // neither is present, so absent differs from false.
        return FilesResponse(
            files = data.files(),
            limit = data.lenientNumber("limit")?.toInt() ?: 25,
            offset = data.lenientNumber("offset")?.toInt() ?: 0,
            sort = data.lenientText("sort"),
            showUnlisted = data.lenientFlag("show_unlisted", "showUnlisted"),
            canShowUnlisted = data.lenientFlag("can_show_unlisted", "canShowUnlisted"),
        )
    }
}
