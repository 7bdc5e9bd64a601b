package com.obranix.ogerfiles.feature.ogerfiles

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Renders the PDF pages off the main thread, using renderPdf's default page count.
suspend fun renderPdfPages(file: File): List<Bitmap> =
    withContext(Dispatchers.IO) { renderPdf(file) }

/** Pages rendered at most; later pages are left out of the preview. */
const val PDF_PREVIEW_PAGES = 20

/** Renders the first [maxPages] pages of the PDF as bitmaps on a white background, at twice the page size. */
fun renderPdf(file: File, maxPages: Int = PDF_PREVIEW_PAGES): List<Bitmap> =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            (0 until minOf(renderer.pageCount, maxPages)).map { index ->
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }
        }
    }
