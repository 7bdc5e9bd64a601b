/*
 * Holds the file viewer's fixed labels, dialog texts and toolbar icons as composable lambdas, each
 * created once inside a singleton object, so the screen hands the same instance to a Material3
 * slot on every recomposition instead of building a new lambda inline. Each lambda looks up its
 * string with stringResource only when it is composed, so the text follows the current locale. The
 * lambdas share no state, and they can be used in any order.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R

// Shared composable lambdas used by the file viewer screen.
object FileViewerSlots {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these text lambdas
     * fit only such slots. The receiverless ones further down suit slots such as titles, body text
     * or field labels.
     */
    internal val downloadButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.download))
    }

    /**
     * Fits only a button content slot, like downloadButtonText. The label is resolved when the
     * button composes, not when the object is created.
     */
    internal val prepareShareButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.prepare_share))
    }

    internal val copyLinkButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.copy_link))
    }

    internal val editDetailsButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.edit_details))
    }

    internal val deleteFileButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete_file))
    }

    /**
     * This is the short "delete" string for the dialog's confirm button, which differs from the
     * delete_file label that deleteFileButtonText uses.
     */
    internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.delete))
    }

    /**
     * Reads the same cancel string as editCancelButtonText, but is a separate val so that each
     * dialog fills its own slot.
     */
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    /**
     * Same string as the RowScope variant above, but without a receiver, so it can fill a slot
     * that takes a plain composable.
     */
    internal val deleteDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_file))
    }

    /**
     * Has no receiver, like deleteDialogTitle, so it can fill a dialog body slot. Because of that
     * it cannot go into a button.
     */
    internal val deleteDialogText: @Composable () -> Unit = {
        Text(stringResource(R.string.delete_confirm))
    }

    /**
     * Belongs to the edit dialog's buttons. The pair mirrors deleteConfirmButtonText and
     * deleteCancelButtonText, with save in place of delete.
     */
    internal val editSaveButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.save))
    }

    internal val editCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    internal val editDialogTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.edit_details))
    }

    /**
     * A field label for the edit dialog. It has no receiver, so it fits the label parameter of a
     * text field.
     */
    internal val fileNameLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.filename))
    }

    internal val tagsLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.tags))
    }

    /**
     * AutoMirrored icons flip horizontally in right-to-left layouts; Share has no direction, so it
     * comes from the plain Filled set.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }

    /**
     * contentDescription is what screen readers announce; stringResource resolves it during
     * composition, so a locale change is picked up on recomposition.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.share))
    }

    /**
     * OpenInNew comes from the AutoMirrored set, like the back arrow, so it flips in right-to-left
     * layouts. Screen readers announce it as open_with.
     */
    internal val openWithIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(R.string.open_with))
    }
}
