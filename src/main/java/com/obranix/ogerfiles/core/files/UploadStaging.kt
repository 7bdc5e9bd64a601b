/*
 * Copies a picked content URI into the app cache on the IO dispatcher. It returns a StagedUpload
 * holding the copied file, its name and its MIME type. The name comes from the provider's display
 * name and passes through safeFileName.
 */
package com.obranix.ogerfiles.core.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies the chosen file into the app cache so it can be uploaded by path. */
suspend fun stageUpload(context: Context, uri: Uri): StagedUpload =
    withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val name = safeFileName(displayName(resolver, uri))
        // Empty when the resolver reports no type.
        val mime = resolver.getType(uri) ?: ""
        // A fresh random directory for each upload keeps the original name without colliding with
        // files staged earlier.
        val file = File(context.cacheDir, "uploads/${UUID.randomUUID()}/$name")
        // The directory must exist before the output stream can open.
        file.parentFile?.mkdirs()
        val stream =
            resolver.openInputStream(uri)
                ?: throw IOException("Could not read the selected file")
        // Both streams are closed even if the copy fails.
        stream.use { input -> file.outputStream().use { output -> input.copyTo(output) } }
        StagedUpload(file, name, mime)
    }

/** The provider's display name, else the last path segment, else "upload". */
private fun displayName(resolver: ContentResolver, uri: Uri): String {
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A null or blank name falls through to the path segment, and returning from inside
            // use still closes the cursor.
            if (index >= 0) cursor.getString(index)?.takeIf { it.isNotBlank() }?.let { return it }
        }
    }
    return uri.lastPathSegment ?: "upload"
}
