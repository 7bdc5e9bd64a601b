/*
 * Holds the fixed button, title and message slot contents for the control settings screen's reset
 * and layout dialogs. Each one is a composable lambda stored in a top-level val.
 */
package com.obranix.ogerfiles.feature.games

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R

// Fixed labels for the buttons and dialogs of the control settings screen.

internal val editLayoutButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_edit_layout))
}

/**
 * Each label is a top-level val, so its lambda is created once and the same instance is passed on
 * every recomposition. stringResource still resolves the text during composition, so a locale
 * change shows up.
 */
internal val resetSystemButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_reset_system))
}

/**
 * Content of the button that asks for the reset-all confirmation; the screen passes it straight to
 * OutlinedButton.
 */
internal val resetAllButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_reset_all))
}

/**
 * Content of the button that opens the controller-bindings reset dialog.
 */
internal val resetControllerButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_reset_controller))
}

/**
 * The RowScope receiver matches the content slot of Material3 Button and TextButton.
 */
internal val resetSystemConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_reset_confirm))
}

/**
 * The three cancel labels all read R.string.cancel, so changing that resource changes the cancel
 * text in every reset dialog.
 */
internal val resetSystemCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
}

/**
 * This title reuses the button's string rather than a separate title resource.
 */
internal val resetSystemDialogTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.controls_reset_system))
}

/**
 * All three confirm labels read controls_reset_confirm, so editing that resource changes every
 * dialog.
 */
internal val resetAllConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_reset_confirm))
}

/**
 * The cancel label of the reset-all dialog.
 */
internal val resetAllCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
}

/**
 * Title and text lambdas take no receiver, matching the plain composable slots of AlertDialog.
 */
internal val resetAllDialogTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.controls_reset_all_title))
}

/**
 * The body of the reset-all dialog. It has no receiver, so it fits AlertDialog's text slot
 * directly.
 */
internal val resetAllDialogText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.controls_reset_all_message))
}

/**
 * The confirm button of the controller-reset dialog. It shares controls_reset_confirm with the
 * other two confirm buttons.
 */
internal val resetControllerConfirmButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.controls_reset_confirm))
}

/**
 * The cancel label of the controller-reset dialog.
 */
internal val resetControllerCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
}

/**
 * Like the system dialog, this title reuses the button's own string, controls_reset_controller.
 */
internal val resetControllerDialogTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.controls_reset_controller))
}

/**
 * The body of the controller-reset dialog, passed directly as AlertDialog's text slot.
 */
internal val resetControllerDialogText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.controls_reset_controller_message))
}
