/*
 * Decodes the login reply by hand from the JSON tree, so field names may come in snake_case or
 * camelCase and every field but the token may be left out.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

object LoginResponseSerializer : KSerializer<LoginResponse> {
    /**
     * Carries only a name, since decoding reads the JSON tree directly instead of using element
     * descriptors.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("LoginResponse")
    override fun serialize(encoder: Encoder, value: LoginResponse) = error("unused")

    override fun deserialize(decoder: Decoder): LoginResponse {
        // Works only with the JSON format, because any other decoder fails this cast; an array or
        // primitive reply is rejected.
        val obj = (decoder as JsonDecoder).decodeJsonElement().let { it as? JsonObject }
            ?: throw SerializationException("Login response was not an object")
        // A missing token fails the whole parse, while other fields fall back to defaults; for
        // example, no token_type gives "Bearer".
        return LoginResponse(
            token = obj.lenientText("token")
                ?: throw SerializationException("Login response has no token"),
            tokenType = obj.lenientText("token_type", "tokenType") ?: "Bearer",
            expiresAt = obj.lenientText("expires_at", "expiresAt").orEmpty(),
            user = (obj["user"] as? JsonObject)?.toUser() ?: User(),
        )
    }
}
