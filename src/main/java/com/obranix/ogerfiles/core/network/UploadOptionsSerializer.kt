/*
 * Decodes UploadOptions from a JSON tree by hand. It reads each field with lenient helpers,
 * passing snake_case and camelCase key names, and falls back to the data class defaults. Only
 * decoding is supported, and only through a Json decoder.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object UploadOptionsSerializer : KSerializer<UploadOptions> {
    /**
     * The descriptor declares no elements because deserialize reads the whole JSON element itself
     * rather than field by field.
     */
    override val descriptor = buildClassSerialDescriptor("UploadOptions")
    /**
     * Encoding throws IllegalStateException through error, so this serializer cannot write
     * UploadOptions back out.
     */
    override fun serialize(encoder: Encoder, value: UploadOptions) = error("unused")
    override fun deserialize(decoder: Decoder): UploadOptions {
        // The cast requires the Json format, and any other decoder throws ClassCastException. A
        // JSON value that is not an object, such as an array, yields UploadOptions() with every
        // default.
        val obj = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject
            ?: return UploadOptions()
        return UploadOptions(
            canUpload = obj.lenientFlag("can_upload", "canUpload") ?: false,
            categories = obj.lenientStringList("categories"),
            defaultCategory = obj.lenientText("default_category", "defaultCategory") ?: "misc",
            visibilities = obj.lenientStringList("visibilities"),
            defaultVisibility = obj.lenientText("default_visibility", "defaultVisibility") ?: "public",
            maxBytes = obj.lenientNumber("max_bytes", "maxBytes") ?: 50_000_000_000,
            maxFilenameLength = obj.lenientNumber("max_filename_length", "maxFilenameLength")?.toInt() ?: 200,
            blockedExtensions = obj.lenientStringList("blocked_extensions")
                .ifEmpty { obj.lenientStringList("blockedExtensions") },
            chunkSize = obj.lenientNumber("chunk_size", "chunkSize")?.toInt() ?: 8 * 1024 * 1024,
            maxChunkSize = obj.lenientNumber("max_chunk_size", "maxChunkSize")?.toInt() ?: 64 * 1024 * 1024,
            visibilityLabels = (obj["visibility_labels"] as? JsonObject)
                ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }
                ?.toMap() ?: emptyMap(),
        )
    }
}
