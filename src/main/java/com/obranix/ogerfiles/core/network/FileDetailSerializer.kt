/*
 * Decodes a file-detail JSON response by hand. It reads the file from a nested "file" object, or
 * from the top level if there is none, and builds a HubFile. Edit permission and stream fields
 * found on the outer object then replace the ones from the file.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

object FileDetailSerializer : KSerializer<FileDetailResponse> {
    override val descriptor = buildClassSerialDescriptor("FileDetailResponse")
    override fun serialize(encoder: Encoder, value: FileDetailResponse) = error("unused")

    override fun deserialize(decoder: Decoder): FileDetailResponse {
        // Only works with the Json format; a body that is not a JSON object gives an empty
        // FileDetailResponse instead of failing.
        val data = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject ?: return FileDetailResponse()
        val base = (data["file"] as? JsonObject ?: data).toHubFile()
        val file = base.copy(
            canEdit = data.lenientFlag("can_edit", "canEdit") ?: base.canEdit,
            streamUrl = data.lenientText("stream_url", "streamUrl") ?: base.streamUrl,
            streamExpiresAt = data.lenientText("stream_expires_at", "streamExpiresAt") ?: base.streamExpiresAt,
        )
        return FileDetailResponse(file)
    }
}
