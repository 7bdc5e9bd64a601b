package com.obranix.ogerfiles.core.work

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.File
import java.io.IOException
import java.io.OutputStream

/** Where a download's bytes go. The worker calls [finish] on success and [abandon] on failure. */
internal interface DownloadSlot {
    fun open(): OutputStream
    fun finish()
    fun abandon()

    /** A MediaStore-backed slot: the bytes are written in place and only become visible to other
     *  apps once [finish] clears `IS_PENDING`. */
    class Media(private val context: Context, private val uri: Uri) : DownloadSlot {
        // A null stream becomes an IOException, which the worker retries like any other write
        // failure.
        override fun open(): OutputStream =
            context.contentResolver.openOutputStream(uri)
                ?: throw IOException("Could not write download")

        override fun finish() {
            // IS_PENDING exists only from API 29, so earlier releases have nothing to clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                context.contentResolver.update(uri, values, null, null)
            }
        }

        override fun abandon() {
            // This removes the pending entry with its partial bytes, so a retry inserts a fresh
            // one.
            context.contentResolver.delete(uri, null, null)
        }
    }

    /** Writes straight to a file; used below API 29. */
    class Legacy(private var file: File) : DownloadSlot {
        override fun open(): OutputStream {
            // The mkdirs result is ignored; if the directory is missing, outputStream throws
            // instead.
            file.parentFile?.mkdirs()
            // An existing file with the same name is kept: the download takes "name (1).ext" and
            // so on, as MediaStore does from API 29.
            val wanted = file
            val ext = if (wanted.extension.isEmpty()) "" else ".${wanted.extension}"
            var n = 0
            while (file.exists()) file = File(wanted.parentFile, "${wanted.nameWithoutExtension} (${++n})$ext")
            return file.outputStream()
        }

        // Nothing to clear: a half-written file is deleted by [abandon].
        override fun finish() = Unit

        override fun abandon() {
            file.delete()
        }
    }
}
