package com.obranix.ogerfiles.core.files

import com.obranix.ogerfiles.core.network.ErrorBody
import com.obranix.ogerfiles.core.network.FileDetailResponse
import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.core.network.OgerFilesJson
import com.obranix.ogerfiles.core.network.OtHubApi
import com.obranix.ogerfiles.core.network.UploadCreateRequest
import com.obranix.ogerfiles.core.network.UploadSession
import com.obranix.ogerfiles.core.network.decodeOffsetMismatch

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

// Resumable chunked upload: start or resume a server-side session, send the file in chunks, then complete it.

private val OCTET = "application/octet-stream".toMediaType()

/**
 * A total of 0 or less gives 0 instead of dividing by zero. The clamp keeps an over-reported
 * received at 1.
 */
private fun fraction(sent: Long, total: Long): Float =
    if (total <= 0L) 0f else (sent.toFloat() / total).coerceIn(0f, 1f)

private fun errorMessage(json: Json, body: ResponseBody?): String? =
    body?.use { runCatching { json.decodeFromString<ErrorBody>(it.string()).error }.getOrNull() }
        ?.takeIf { it.isNotBlank() }

// Upload ids are 32 lowercase hex chars; requiring this shape lets callers reject anything malformed before it
// reaches a URL.
fun validUploadId(id: String): Boolean = id.length == 32 && id.all { it in '0'..'9' || it in 'a'..'f' }

// Upload [file] in resumable chunks and return the created record. Reuses a prior session if [existingUploadId]
// still exists on the server, otherwise starts a new one. [onUploadId] fires as soon as a session exists;
// [onProgress] reports 0..1 across retries. Transient network errors back off and re-sync the server's offset;
// a rejection from the server fails fast. Throws on unrecoverable error.
suspend fun uploadInChunks(
    api: OtHubApi,
    file: File,
    filename: String,
    size: Long,
    name: String,
    category: String,
    visibility: String,
    tags: String,
    existingUploadId: String?,
    json: Json = OgerFilesJson.create(),
    onUploadId: (String) -> Unit = {},
    onProgress: (Float) -> Unit = {},
): HubFile {

    val session = existingUploadId
        ?.takeIf { it.isNotBlank() }
        ?.let { resumeOrNull(api, it, json) }
        ?: startUpload(api, filename, size, name, category, visibility, tags, json)
    // The id is checked before it is handed to onUploadId or placed in any URL path.
    if (!validUploadId(session.uploadId)) throw UploadRejected(400, "Invalid upload id.")
    // This fires before any bytes are sent, so the caller can store the id and resume even if
    // sending fails.
    onUploadId(session.uploadId)
    sendChunks(api, session, file, json, onProgress)

    val done = api.completeUpload(session.uploadId)
    val body = done.body()
    // Only 201 counts as completion; any other status, including other 2xx codes, ends in
    // UploadRejected.
    if (done.code() == 201 && body != null) {
        return json.decodeFromString<FileDetailResponse>(body.string()).file
    }
    val message = errorMessage(json, done.errorBody())
    body?.close()
    throw UploadRejected(done.code(), message ?: "Could not finish the upload.")
}

// A stored uploadId the server no longer knows (404) yields null, so the caller starts a fresh session.
private suspend fun resumeOrNull(api: OtHubApi, id: String, json: Json): UploadSession? {
    // A malformed stored id is treated like an unknown one, so a new session starts instead of
    // failing.
    if (!validUploadId(id)) return null
    val response = api.uploadStatus(id)
    val body = response.body()
    if (response.code() == 404) { body?.close(); return null }
    if (response.isSuccessful && body != null) {
        return json.decodeFromString<UploadSession>(body.string())
    }
    val message = errorMessage(json, response.errorBody())
    body?.close()
    throw UploadRejected(response.code(), message ?: "Could not resume the upload.")
}

private suspend fun startUpload(
    api: OtHubApi,
    filename: String,
    size: Long,
    name: String,
    category: String,
    visibility: String,
    tags: String,
    json: Json,
): UploadSession {
    val response = api.startUpload(
        UploadCreateRequest(filename, size, name, category, visibility, tags),
    )
    val body = response.body()
    if (response.code() == 201 && body != null) {
        return json.decodeFromString<UploadSession>(body.string())
    }
    val message = errorMessage(json, response.errorBody())
    body?.close()
    throw UploadRejected(response.code(), message ?: "Could not start the upload.")
}

private suspend fun sendChunks(
    api: OtHubApi,
    upload: UploadSession,
    file: File,
    json: Json,
    onProgress: (Float) -> Unit,
) {
    // Clamp so we never read a whole file into one buffer even if the server misreports its chunk-size hint,
    // and floor to a positive size so a bad hint can't stall the loop.
    val chunkSize = maxOf(1, minOf(upload.chunkSize, upload.maxChunkSize))
    // `attempts` counts failures and resets on every accepted chunk; after more than `maxRetries` we bail
    // rather than spin forever.
    val maxRetries = 3
    var received = upload.received
    var attempts = 0
    // A resumed session reports its starting point at once, for example 40 of 100 bytes gives 0.4.
    onProgress(fraction(received, upload.size))

    RandomAccessFile(file, "r").use { raf ->
        while (received < upload.size) {
            // The length is at most chunkSize, so toInt cannot overflow. For example, with
            // chunkSize 1,000,000, size 2,500,000 and received 2,000,000, the last chunk is
            // 500,000 bytes.
            val len = minOf(chunkSize.toLong(), upload.size - received).toInt()
            raf.seek(received)
            // Fill the buffer; hitting end of file early means the file changed under us.
            val buffer = ByteArray(len)
            var filled = 0
            while (filled < len) {
                // read may return fewer bytes than asked, so keep reading until the buffer is
                // full; -1 means end of file came early.
                val n = raf.read(buffer, filled, len - filled)
                if (n < 0) throw UploadRejected(400, "The file changed or couldn't be read while uploading.")
                filled += n
            }
            val response = try {
                api.putChunk(upload.uploadId, received, buffer.toRequestBody(OCTET))
            } catch (e: IOException) {
                attempts++
                if (attempts > maxRetries) throw e
                // Backoff grows linearly with the failure count: 1 s, then 2 s, then 3 s. A fourth
                // failure rethrows before any wait.
                delay(attempts * 1_000L)
                // Transient failure: re-sync the canonical offset, then retry from there.
                val status = api.uploadStatus(upload.uploadId).body()
                if (status != null) {
                    // If the status call returns no body, received keeps its local value and the
                    // same chunk is retried from there.
                    status.use { received = json.decodeFromString<UploadSession>(it.string()).received }
                }
                continue
            }
            when (response.code()) {
                in 200..299 -> {
                    val body = response.body()?.use { it.string() } ?: ""
                    received = runCatching { json.decodeFromString<UploadSession>(body).received }
                        .getOrNull() ?: throw UploadRejected(response.code(), "Upload did not report received.")
                    // Only an accepted chunk resets the counter. Network failures and 409s share
                    // it, so together they allow at most 3 consecutive retries.
                    attempts = 0
                }
                409 -> {
                    // Offset drift: jump to the server's received and continue, bounded by maxRetries.
                    val mismatch = response.errorBody()?.use { decodeOffsetMismatch(json, it.string()) }
                    attempts++
                    val serverReceived = mismatch?.received
                    if (attempts > maxRetries || serverReceived == null) {
                        throw UploadRejected(409, mismatch?.error ?: "Upload offset did not match.")
                    }
                    received = serverReceived
                }
                else -> throw UploadRejected(response.code(), errorMessage(json, response.errorBody()) ?: "Upload failed.")
            }
            onProgress(fraction(received, upload.size))
        }
    }
}
