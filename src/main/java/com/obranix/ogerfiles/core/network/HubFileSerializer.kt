/*
 * Decodes a HubFile by reading the whole JSON element as a tree, then converting objects through
 * toHubFile and turning anything else into the all-default HubFile. Encoding throws instead of
 * writing output.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject

/** Decode-only serializer that maps a JSON object to a [HubFile]. */
object HubFileSerializer : KSerializer<HubFile> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("HubFile")

    override fun deserialize(decoder: Decoder): HubFile {
        // The cast means this only runs under a JSON decoder; other formats fail with
        // ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        val obj = element as? JsonObject ?: return HubFile() // non-object elements decode to an empty HubFile
        return obj.toHubFile()
    }

    override fun serialize(encoder: Encoder, value: HubFile) {
        error("unused")
    }
}
