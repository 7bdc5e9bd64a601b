/*
 * Sends update for the file in current to the repository. On success, current becomes the merged
 * result and onChanged receives it. A thrown error sets failure and leaves current unchanged.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.runtime.MutableState
import com.obranix.ogerfiles.core.files.FileRepository
import com.obranix.ogerfiles.core.network.FileUpdate
import com.obranix.ogerfiles.core.network.HubFile

suspend fun updateFile(
    repository: FileRepository,
    current: MutableState<HubFile>,
    update: FileUpdate,
    onChanged: (HubFile) -> Unit,
    failure: MutableState<String?>,
) {
    runCatching { repository.updateFile(current.value.id, update) }
        .onSuccess { updated ->
            val merged = updated.keepingDetails(current.value)
            // current is set before onChanged runs, so the callback and current hold the same
            // merged file.
            current.value = merged
            onChanged(merged)
        }
        // Records which action failed so the UI can report it.
        .onFailure { failure.value = "edit" }
}
