/*
 * Renders a scrollable About page with the app name, a version stamp, license and source notes,
 * and a button that reports taps to the caller. Version data arrives as parameters and is
 * formatted by versionLabel, while the other texts come from string resources. The only state held
 * is the scroll position.
 */
package com.obranix.ogerfiles.feature.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obranix.ogerfiles.R

// Current build stamp rendered as "Version <versionName> (<versionCode>)".
internal fun versionLabel(versionName: String, versionCode: Int): String =
    "Version $versionName ($versionCode)"

/**
 * The caller supplies the version values, and onLicensesClick defaults to a no-op, so the licenses
 * button does nothing unless it is wired up.
 */
@Composable
fun AboutScreen(
    versionName: String,
    versionCode: Int,
    onLicensesClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Scroll comes before padding, so the 24dp inset sits inside the scrolling content and long
    // text stays reachable on short screens.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
        )
        // For example, versionName "1.2" with versionCode 5 shows "Version 1.2 (5)".
        Text(
            text = versionLabel(versionName, versionCode),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.about_gpl),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = stringResource(R.string.about_source),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onLicensesClick) {
            Text(text = stringResource(R.string.about_core_licenses))
        }
    }
}
