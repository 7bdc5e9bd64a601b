/*
 * Draws the settings column and, on top of it, an optional sign-out confirmation dialog. The theme
 * choice is held by the caller: rows report clicks through onThemeModeChange and show whatever
 * themeMode is passed back in. Only the dialog's open flag lives here. Small private composables
 * supply each fixed label.
 */
package com.obranix.ogerfiles.feature.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.data.ThemeMode

/**
 * Settings tab: the theme choice, links to the control settings and About, and sign out behind a
 * confirmation. The sign-out button is shown only when [onLogout] is given.
 */
@Composable
fun MoreScreen(
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    onOpenAbout: () -> Unit,
    onOpenControls: () -> Unit,
    onLogout: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps an open dialog open across configuration changes such as rotation. It
    // starts false, so the dialog is closed on first entry.
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.more_theme),
            style = MaterialTheme.typography.titleMedium,
        )
        // selectableGroup marks the radio rows as one set for accessibility services.
        Column(Modifier.selectableGroup()) {
            // One row is drawn per enum entry, in declaration order. For example, if themeMode is
            // Dark and the user taps Light, only onThemeModeChange(Light) runs. The mark stays on
            // Dark until the caller recomposes with Light.
            ThemeMode.entries.forEach { mode ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = mode == themeMode,
                            onClick = { onThemeModeChange(mode) },
                            role = Role.RadioButton,
                        )
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row handles the click, so the button itself takes none.
                    RadioButton(selected = mode == themeMode, onClick = null)
                    // The start padding keeps the label clear of the radio button.
                    Text(
                        text = stringResource(themeLabel(mode)),
                        modifier = Modifier.padding(start = 16.dp),
                    )
                }
            }
        }
        OutlinedButton(onClick = onOpenControls, modifier = Modifier.fillMaxWidth()) {
            ControlsSettingsButtonText()
        }
        OutlinedButton(onClick = onOpenAbout, modifier = Modifier.fillMaxWidth()) {
            AboutButtonText()
        }
        // A null onLogout leaves out the button, so confirmLogout can never become true from this
        // screen.
        if (onLogout != null) {
            Button(onClick = { confirmLogout = true }, modifier = Modifier.fillMaxWidth()) {
                LogoutButtonText()
            }
        }
    }
    // The dialog sits outside the scrolling Column. Checking onLogout again lets Kotlin smart-cast
    // it for the call, and hides the dialog if the callback turns null while the flag is still
    // set.
    if (confirmLogout && onLogout != null) {
        // Tapping outside, pressing back and Cancel all just clear the flag. Confirm clears the
        // flag before calling onLogout, so the dialog is already closing when sign-out runs.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { LogoutDialogTitle() },
            text = { LogoutConfirmText() },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        onLogout()
                    },
                ) {
                    LogoutDialogButtonText()
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) {
                    CancelButtonText()
                }
            },
        )
    }
}

/**
 * The when has no else branch, so a new ThemeMode entry fails to compile until it gets a label
 * here. The result is a string resource id that the caller passes to stringResource.
 */
private fun themeLabel(mode: ThemeMode): Int =
    when (mode) {
        ThemeMode.System -> R.string.theme_system
        ThemeMode.Light -> R.string.theme_light
        ThemeMode.Dark -> R.string.theme_dark
    }

/**
 * The RowScope receiver lets these helpers be called only inside row content, such as the button
 * slots used above.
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
 * There is no receiver here because AlertDialog's title and text slots are not RowScope.
 */
@Composable
private fun LogoutDialogTitle() {
    Text(stringResource(R.string.logout))
}

/**
 * This reuses the logout string, so the title, the confirm button and the screen button read the
 * same.
 */
@Composable
private fun RowScope.LogoutDialogButtonText() {
    Text(stringResource(R.string.logout))
}

@Composable
private fun RowScope.CancelButtonText() {
    Text(stringResource(R.string.cancel))
}

/**
 * It shows the question asked before sign-out goes ahead.
 */
@Composable
private fun LogoutConfirmText() {
    Text(stringResource(R.string.logout_confirm))
}
