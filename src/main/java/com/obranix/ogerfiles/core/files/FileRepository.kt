/*
 * Wraps the API client from ApiProvider, calling apis.get() in each method, to list, fetch, edit,
 * delete, upload and download files. Filter arguments are normalized before they reach the API:
 * blank strings become null and booleans become "1" or "0". Recents fall back to paging the newest
 * files when the server answers 404, and missing upload options fall back to defaults. Downloads
 * stream into a caller's output on the IO dispatcher and report progress.
 */
package com.obranix.ogerfiles.core.files

import com.obranix.ogerfiles.core.network.ApiProvider
import com.obranix.ogerfiles.core.network.FileUpdate
import com.obranix.ogerfiles.core.network.FilesResponse
import com.obranix.ogerfiles.core.network.HubFile
import com.obranix.ogerfiles.core.network.OgerFilesJson
import com.obranix.ogerfiles.core.network.RecentFilesResponse
import com.obranix.ogerfiles.core.network.UploadOptions

import java.io.File
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class FileRepository(private val apis: ApiProvider) {
  /**
   * The query is trimmed and sent as null if nothing is left, and blank category, sort or uploader
   * also become null. A null showUnlisted stays null, while true maps to "1" and false to "0".
   */
  suspend fun files(
    query: String = "",
    category: String? = null,
    limit: Int = 50,
    offset: Int = 0,
    sort: String? = null,
    showUnlisted: Boolean? = null,
    uploader: String? = null,
  ): FilesResponse =
    apis
      .get()
      .files(
        query = query.trim().ifEmpty { null },
        category = category?.takeIf { it.isNotBlank() },
        limit = limit,
        offset = offset,
        sort = sort?.takeIf { it.isNotBlank() },
        showUnlisted = showUnlisted?.let { if (it) "1" else "0" },
        uploader = uploader?.takeIf { it.isNotBlank() },
      )

  suspend fun file(id: String): HubFile = apis.get().file(id).file

  suspend fun recentFiles(limit: Int, showUnlisted: Boolean): RecentFilesResponse =
    apis.get().recentFiles(limit, if (showUnlisted) "1" else "0")

  /**
   * The limit is normalized against allowed first, and the result is cut to that size with take.
   * Only an HttpException with code 404 is swallowed; any other status or exception propagates to
   * the caller.
   */
  suspend fun loadRecents(limit: Int, showUnlisted: Boolean, allowed: List<Int> = RecentsLimits.allowed): RecentFilesResponse {
    val capped = RecentsLimits.normalize(limit, allowed)
    try {
      val data = recentFiles(capped, showUnlisted)
      return data.copy(files = data.files.take(capped))
    } catch (e: HttpException) {
      if (e.code() != 404) throw e
    }

    // Without a recents endpoint (404), page through the newest files instead.
    val collected =
      collectRecents(capped, showUnlisted) { pageOffset, pageLimit ->
        files(
            limit = pageLimit,
            offset = pageOffset,
            sort = "newest",
            showUnlisted = showUnlisted,
          )
          .files
      }

    // The fallback response is built here, so its default and allowed limits come from
    // RecentsLimits rather than from the server.
    return RecentFilesResponse(
      files = collected,
      limit = capped,
      showUnlisted = showUnlisted,
      defaultLimit = RecentsLimits.DEFAULT,
      allowedLimits = RecentsLimits.allowed,
    )
  }

  suspend fun updateFile(id: String, update: FileUpdate): HubFile =
    apis.get().updateFile(id, update).file

  suspend fun deleteFile(id: String) {
    apis.get().deleteFile(id)
  }

  suspend fun uploadOptions(): UploadOptions {
    val response = apis.get().uploadOptions()
    val body = response.body()
    // A 404 or a successful response without a body means the server offers no upload options, so
    // the defaults apply; the error body is closed so its connection is released.
    if (response.code() == 404 || response.isSuccessful && body == null) {
      response.errorBody()?.close()
      return UploadOptions()
    }
    // Any other failure status, or a success with no body that was not caught above, becomes an
    // IOException that carries the status code.
    if (!response.isSuccessful || body == null) {
      response.errorBody()?.close()
      throw IOException("Could not load upload options (${response.code()})")
    }
    // The body is read as a raw string and decoded with the shared OgerFilesJson configuration.
    return OgerFilesJson.create().decodeFromString(UploadOptions.serializer(), body.string())
  }

  /**
   * Delegates to uploadInChunks with the current client and passes both callbacks through
   * unchanged.
   */
  suspend fun sendChunkedUpload(
    file: File,
    filename: String,
    size: Long = file.length(),
    name: String = "",
    category: String,
    visibility: String,
    tags: String = "",
    existingUploadId: String? = null,
    onUploadId: (String) -> Unit = {},
    onProgress: (Float) -> Unit = {},
  ): HubFile =
    uploadInChunks(
      api = apis.get(),
      file = file,
      filename = filename,
      size = size,
      name = name,
      category = category,
      visibility = visibility,
      tags = tags,
      existingUploadId = existingUploadId,
      onUploadId = onUploadId,
      onProgress = onProgress,
    )

  suspend fun saveDownload(id: String, destination: File, onProgress: (Float) -> Unit = {}) =
    withContext(Dispatchers.IO) {
      // Creates missing parent directories; if that fails, the error surfaces when the stream is
      // opened on the next line.
      destination.parentFile?.mkdirs()
      // use closes the file stream even when writeDownload throws.
      destination.outputStream().use { output -> writeDownload(id, output, onProgress) }
    }

  suspend fun writeDownload(id: String, output: OutputStream, onProgress: (Float) -> Unit = {}) =
    withContext(Dispatchers.IO) {
      val response = apis.get().download(id)
      if (!response.isSuccessful) {
        // The error body is closed so the connection is freed before throwing. HttpException
        // carries the status, so DownloadWorker retries only server errors.
        response.errorBody()?.close()
        throw HttpException(response)
      }
      val body = response.body() ?: throw IOException("Empty file")
      try {
        // contentLength is -1 when the size is unknown, and in that case no progress is reported.
        val total = body.contentLength()
        var written = 0L
        body.byteStream().use { input ->
          val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            written += read
            // For example, 512 of 2048 bytes reports 0.25. coerceIn keeps the value at 1 if more
            // bytes arrive than were declared.
            if (total > 0) onProgress((written.toFloat() / total).coerceIn(0f, 1f))
          }
        }
      } finally {
        // The finally block releases the body even if writing to output fails partway through.
        body.close()
      }
    }
}
