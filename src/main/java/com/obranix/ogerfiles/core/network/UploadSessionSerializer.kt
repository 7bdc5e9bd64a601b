/*
 * Decodes an UploadSession from JSON, taking either a bare session object or one nested under
 * "upload", and returns a default session for any non-object payload.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

object UploadSessionSerializer : KSerializer<UploadSession> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("UploadSession")

    override fun serialize(encoder: Encoder, value: UploadSession) {
        error("unused")
    }

    override fun deserialize(decoder: Decoder): UploadSession {
        // The cast means only the Json format is supported, and any other decoder throws
        // ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        // Arrays, primitives and JSON null give a default session instead of an error.
        val obj = element as? JsonObject ?: return UploadSession()
        // The session may be wrapped in an "upload" object
        val upload = obj["upload"] as? JsonObject ?: obj
        return upload.toUploadSession()
    }
}
