package com.obranix.ogerfiles.feature.more

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obranix.ogerfiles.R

/**
 * The RowScope receiver means these can only be called inside a Row content lambda, such as a
 * Button's content.
 */
@Composable
private fun RowScope.ControlsSettingsButtonText() {
    Text(stringResource(R.string.controls_settings))
}

@Composable
private fun RowScope.AboutButtonText() {
    Text(stringResource(R.string.about))
}

@Composable
private fun RowScope.LogoutButtonText() {
    Text(stringResource(R.string.logout))
}

/**
 * This has no RowScope receiver, so it can be called outside a Row. It shares the logout string
 * with the button texts.
 */
@Composable
private fun LogoutDialogTitle() {
    Text(stringResource(R.string.logout))
}

@Composable
private fun RowScope.LogoutDialogButtonText() {
    Text(stringResource(R.string.logout))
}

@Composable
private fun RowScope.CancelButtonText() {
    Text(stringResource(R.string.cancel))
}

@Composable
private fun LogoutConfirmText() {
    Text(stringResource(R.string.logout_confirm))
}
