/*
 * Holds the library screen's fixed texts, dialog labels and the loading-more bar as composable
 * lambdas, each created once in a singleton object. Callers pass these shared instances into
 * Material3 and lazy-list slots. Each string is resolved with stringResource when its lambda
 * composes, and no lambda keeps any state.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R

// Shared composable lambdas used by the library screen.
object LibraryScreenSlots {
    /**
     * Each lambda is held in a single val, so every caller passes the same object on each
     * recomposition instead of building a new one. RowScope variants go into button content slots.
     */
    internal val uploadConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.upload))
    }

    /**
     * A button slot for the upload dialog's cancel action, as a sibling of
     * uploadConfirmButtonText.
     */
    internal val uploadCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Reads the same upload string as the two upload button lambdas, but has no receiver so it can
     * serve as a dialog title.
     */
    internal val uploadDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.upload))
    }

    internal val categoryLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.category))
    }

    internal val visibilityLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.detail_visibility))
    }

    /**
     * Reads the same string as uploadConfirmButtonText, but is kept apart so the screen's main
     * upload button and the dialog's confirm button fill separate slots.
     */
    internal val uploadButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.upload))
    }

    internal val refreshButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh))
    }

    /**
     * Has no receiver, so it fits a search field's label slot.
     */
    internal val searchFilesLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.search_files))
    }

    internal val showUnlistedLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.show_unlisted))
    }

    /**
     * Reads the same refresh string as refreshButtonText, but is a distinct val for the button
     * that the error state shows.
     */
    internal val errorRefreshButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.refresh))
    }

    /**
     * The LazyItemScope receiver means this can only be emitted as lazy list item content;
     * fillMaxWidth stretches the bar across the list's width.
     */
    internal val loadingMoreBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
