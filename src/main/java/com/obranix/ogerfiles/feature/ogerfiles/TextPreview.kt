package com.obranix.ogerfiles.feature.ogerfiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Reads the text preview off the main thread, using readTextPreview's default limit.
suspend fun loadTextPreview(file: File): String =
    withContext(Dispatchers.IO) { readTextPreview(file) }

/** Text files larger than this many bytes are not previewed. */
const val TEXT_PREVIEW_LIMIT = 512 * 1024

/** The file's text as UTF-8, read up to [limit] bytes. */
fun readTextPreview(file: File, limit: Int = TEXT_PREVIEW_LIMIT): String =
    file.inputStream().use { input ->
        val bytes = ByteArray(minOf(file.length(), limit.toLong()).toInt())
        var read = 0
        while (read < bytes.size) {
            val count = input.read(bytes, read, bytes.size - read)
            if (count < 0) break
            read += count
        }
        bytes.decodeToString(0, read)
    }
