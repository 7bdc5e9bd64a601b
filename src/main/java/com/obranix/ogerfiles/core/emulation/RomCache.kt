package com.obranix.ogerfiles.core.emulation

import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a ROM to a file, supporting conditional requests via ETag so a cached copy is only
 * fetched again when it changed. Blocking OkHttp.
 */
class RomCache(private val client: OkHttpClient) {
    /**
     * Fetch [url] into [dest]. Sends If-None-Match when an ETag is cached and [dest] exists; a 304
     * means the cached copy is still current. Returns [dest] on success (fresh or cached); throws
     * [IOException] on a failed download. Writes to a .part file, then renames it into place.
     */
    fun fetch(url: String, dest: File): File {
        dest.parentFile?.mkdirs()
        val etagFile = File(dest.path + ".etag")
        // A blank .etag file counts as no tag.
        val cachedEtag = if (etagFile.isFile) etagFile.readText().trim().ifEmpty { null } else null

        val req = Request.Builder().url(url).get().apply {
            // The request is conditional only when the file exists, since a 304 can be served only
            // from a cached copy.
            if (cachedEtag != null && dest.isFile) header("If-None-Match", cachedEtag)
        }.build()

        client.newCall(req).execute().use { resp ->
            when {
                resp.code == 304 -> {
                    if (!dest.isFile) throw IOException("The server said the ROM was unchanged, but it isn't cached.")
                    return dest
                }
                resp.code !in 200..299 -> throw IOException("Couldn't download the game (HTTP ${resp.code}).")
            }
            // The whole body is held in memory. If the .part write fails, dest is left unchanged.
            val bytes = resp.body.bytes()
            val part = File(dest.path + ".part")
            part.writeBytes(bytes)
            if (!part.renameTo(dest)) {      // rename failed: write the target directly
                dest.writeBytes(bytes); part.delete()
            }
            // The stored ETag always matches the bytes just written. With no ETag, the old tag is
            // deleted so the next fetch is unconditional.
            resp.header("ETag")?.takeIf { it.isNotBlank() }?.let { etagFile.writeText(it) }
                ?: etagFile.delete()
        }
        return dest
    }
}
