package com.obranix.ogerfiles.feature.ogerfiles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Reads the text preview off the main thread, using readTextPreview's default limit.
private suspend fun loadTextPreview(file: File): String =
    withContext(Dispatchers.IO) { readTextPreview(file) }
