package com.obranix.ogerfiles.feature.ogerfiles

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Renders the PDF pages off the main thread, using renderPdf's default page count.
private suspend fun renderPdfPages(file: File): List<Bitmap> =
    withContext(Dispatchers.IO) { renderPdf(file) }
