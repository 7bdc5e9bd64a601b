package com.obranix.ogerfiles.core.files

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A streaming request body that reports upload progress as the bytes are written.
 * Wraps a file so OkHttp streams it rather than buffering the whole file in memory.
 */
class ProgressRequestBody(
    private val file: File,
    private val mediaType: MediaType?,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {

    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        // An empty file would divide by zero, so the total is at least 1; the clamp keeps progress
        // at 1 or below if the file grows during the write.
        val total = contentLength().coerceAtLeast(1L)
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var written = 0L
        file.inputStream().use { input ->
            var read: Int
            // read returns -1 at the end of the file, which ends the loop.
            while (input.read(buffer).also { read = it } >= 0) {
                sink.write(buffer, 0, read)
                written += read
                onProgress((written.toFloat() / total).coerceIn(0f, 1f))
            }
        }
    }
}
