/*
 * Validates a chosen file before upload and returns the message for the first check that fails, or
 * null when every check passes. The checks run in a fixed order: upload permission, size, and
 * category and visibility against the server-supplied UploadOptions, then the custom name. Both
 * the original filename and the name the file will be stored under then go through nameProblem.
 * storedName builds that stored name by keeping the original's extension.
 */
package com.obranix.ogerfiles.core.files

import com.obranix.ogerfiles.core.network.UploadOptions
import java.util.Locale

/** Checks a chosen file before it is uploaded. */
object UploadRules {
    const val MAX_BYTES = 50_000_000_000L
    const val MAX_NAME_BYTES = 200

    val blockedExtensions: List<String> = listOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    /** The message to show the user, or null when the upload may go ahead. */
    fun problem(
        filename: String,
        size: Long,
        customName: String,
        category: String,
        visibility: String,
        options: UploadOptions,
    ): String? {
        // The order decides which message the user sees when several checks fail.
        if (!options.canUpload) return "You can't upload files."
        if (size <= 0) return "The file is empty."
        if (size > options.maxBytes) return "Your file is too large."
        // An empty list of categories or visibilities places no limit on that choice.
        if (options.categories.isNotEmpty() && category !in options.categories) return "Choose a category."
        if (options.visibilities.isNotEmpty() && visibility !in options.visibilities) return "Choose a visibility."

        val trimmed = customName.trim()
        // Slashes are rejected here, before the custom name is joined with the extension.
        if ('/' in trimmed || '\\' in trimmed) return "The name can't contain slashes."

        val originalProblem = nameProblem(filename, options.blockedExtensions, options.maxFilenameLength)
        if (originalProblem != null) return originalProblem
        // For example, original "a.pdf" with custom name "report" is checked again as
        // "report.pdf".
        return nameProblem(storedName(filename, trimmed), options.blockedExtensions, options.maxFilenameLength)
    }

    /**
     * The custom name with the original's extension, or the original name when
     * no custom name is given.
     */
    fun storedName(original: String, custom: String): String {
        // For example, original "photo.tar.gz" with custom " trip " gives "trip.gz", and original
        // ".bashrc" gives just "trip".
        val base = custom.trim()
        if (base.isEmpty()) return original
        val extension = fileExtension(original)
        return if (extension.isEmpty()) base else "$base.$extension"
    }

    fun nameProblem(name: String, blocked: List<String>, maxBytes: Int): String? {
        // Lowercasing both sides makes the extension match ignore case.
        val blockedSet = blocked.map { it.lowercase(Locale.ROOT) }.toSet()
        return when {
            name.isEmpty() || name == "." || name == ".." -> "Invalid filename."
            // Length is counted in UTF-8 bytes, so "é" counts as 2.
            name.toByteArray(Charsets.UTF_8).size > maxBytes -> "Filename is too long."
            // Control characters are those below space, plus DEL (127).
            name.any { character ->
                character < ' ' ||
                    character.code == 127 ||
                    character == '/' ||
                    character == '\\'
            } -> "File names can't contain slashes or control characters."
            name.startsWith(".") -> "Filenames cannot start with a dot."
            name != name.trim(*charArrayOf()) -> "Filenames cannot start or end with spaces."
            name.lowercase(Locale.ROOT).split(*charArrayOf()).drop(1).any { it.trim() in blockedSet } ->
                "Executable, web page, script or server configuration files are not allowed."
            else -> null
        }
    }

    /** The text after the last dot, or empty when the name has no dot or starts or ends with it. */
    private fun fileExtension(name: String): String {
        val dot = name.lastIndexOf('.')
        // A dot at index -1 (no dot) or 0 (leading dot) gives no extension, and so does a trailing
        // dot, as in "notes.".
        return if (dot <= 0 || dot == name.lastIndex) "" else name.substring(dot + 1)
    }
}
