package com.obranix.ogerfiles.core.emulation

import android.content.Context
import java.io.File

/**
 * Discovers which cores are present in this app's native-library directory,
 * and where each one's `.so` lives on disk.
 */
object InstalledCores {
    /** The set of core ids found in the app's native-library directory. */
    fun ids(context: Context): Set<String> {
        val dir = File(context.applicationInfo.nativeLibraryDir)
        // listFiles returns null when the directory can't be read, which gives an empty set.
        return (dir.listFiles() ?: emptyArray())
            .mapNotNull { idOf(it.name) }
            .toSet()
    }

    /**
     * Absolute path to a single installed core's `.so`, by core id, or null
     * if it isn't bundled.
     */
    fun path(context: Context, coreId: String): String? {
        // Builds the same name idOf parses, so every id from ids resolves here.
        val file = File(File(context.applicationInfo.nativeLibraryDir), "lib${coreId}_android.so")
        return file.takeIf { it.isFile }?.absolutePath
    }

    /** "libsnes9x_android.so" -> "snes9x"; anything else -> null. */
    fun idOf(fileName: String): String? {
        if (!fileName.startsWith("lib") || !fileName.endsWith("_android.so")) return null
        // "lib_android.so" leaves an empty id, which maps to null.
        return fileName.removePrefix("lib").removeSuffix("_android.so").ifEmpty { null }
    }
}
