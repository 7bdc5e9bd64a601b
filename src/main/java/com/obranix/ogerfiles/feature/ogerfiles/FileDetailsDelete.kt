/*
 * Deletes the file whose id is in current through the repository. On success only onDeleted runs
 * and current is left as it is. Any thrown error sets failure instead.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.runtime.MutableState
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.network.HubFile

suspend fun deleteFile(
    repository: FileRepository,
    current: MutableState<HubFile>,
    onDeleted: () -> Unit,
    failure: MutableState<String?>,
) {
    runCatching { repository.deleteFile(current.value.id) }
        .onSuccess { onDeleted() }
        // Records which action failed so the UI can report it.
        .onFailure { failure.value = "delete" }
}
