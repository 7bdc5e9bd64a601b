package com.obranix.ogerfiles.feature.ogerfiles

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.obranix.ogerfiles.core.files.stageUpload
import java.io.File

/**
 * Stage a picked file into the app cache, exposing the staged file + its display
 * name; a failed stage simply leaves the pending state untouched.
 */
suspend fun stagePickedUpload(
    context: Context,
    uri: Uri,
    pendingFile: MutableState<File?>,
    pendingName: MutableState<String?>,
) {
    // Any thrown error returns here before either state value is written, leaving both as they
    // were.
    val staged = runCatching { stageUpload(context, uri) }.getOrNull() ?: return
    pendingFile.value = staged.file
    pendingName.value = staged.displayName
}
