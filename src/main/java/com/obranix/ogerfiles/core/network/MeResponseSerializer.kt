/*
 * Decodes the current-user reply, accepting the user either wrapped in a "user" object or as the
 * top-level object itself.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

object MeResponseSerializer : KSerializer<MeResponse> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("MeResponse")
    override fun serialize(encoder: Encoder, value: MeResponse) = error("unused")

    override fun deserialize(decoder: Decoder): MeResponse {
        // Unlike login parsing, a reply that is not an object yields an empty default user instead
        // of an error.
        val obj = (decoder as JsonDecoder).decodeJsonElement().let { it as? JsonObject } ?: return MeResponse()
        // If "user" is absent or not an object, the whole object is read as the user.
        return MeResponse(
            user = (obj["user"] as? JsonObject)?.toUser() ?: obj.toUser(),
        )
    }
}
