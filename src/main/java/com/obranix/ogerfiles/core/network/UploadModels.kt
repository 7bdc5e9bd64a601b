/*
 * Turns loosely typed upload JSON into models: an upload session, and the body of an
 * offset-mismatch reply, with a default for any field that is absent.
 */
package com.obranix.ogerfiles.core.network

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Missing text fields become empty strings, but storedName stays null. size and received default
 * to 0, chunkSize to 8 MiB (8388608 bytes) and maxChunkSize to 64 MiB.
 */
fun JsonObject.toUploadSession() = UploadSession(
    uploadId = lenientText("upload_id", "uploadId").orEmpty(),
    filename = lenientText("filename").orEmpty(),
    name = lenientText("name").orEmpty(),
    category = lenientText("category").orEmpty(),
    visibility = lenientText("visibility").orEmpty(),
    tags = lenientText("tags").orEmpty(),
    size = lenientNumber("size") ?: 0,
    received = lenientNumber("received") ?: 0,
    chunkSize = lenientNumber("chunk_size", "chunkSize")?.toInt() ?: 8 * 1024 * 1024,
    maxChunkSize = lenientNumber("max_chunk_size", "maxChunkSize")?.toInt() ?: 64 * 1024 * 1024,
    storedName = lenientText("stored_name", "storedName"),
)

/**
 * A parse failure or a body that is not an object, such as the text oops, yields
 * UploadOffsetMismatch() with an empty error and a null received.
 */
internal fun decodeOffsetMismatch(json: Json, body: String): UploadOffsetMismatch =
    runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()?.let {
        UploadOffsetMismatch(error = it.lenientText("error").orEmpty(), received = it.lenientNumber("received"))
    } ?: UploadOffsetMismatch()
