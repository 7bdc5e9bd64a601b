/*
 * Builds a scrollable screen with an explanatory header, then one block for each entry of
 * CoreLicenses.cores and, under a second heading, one block for each entry of CoreLicenses.others.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Core licenses and attribution. OgerFiles is GPL-2.0-or-later and each core
 * ships as its own shared library.
 */
@Composable
fun LicensesScreen(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so it wraps the outside; verticalScroll comes before
    // padding, so the 24dp inset sits inside the scrolled content and scrolls with it.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Core licenses", style = MaterialTheme.typography.headlineMedium)
        Text(
            "OgerFiles is GPL-2.0-or-later. Each core is its own shared library, " +
                "built from the commit in scripts/cores.lock. PCSX ReARMed is the " +
                "interpreter (DYNAREC=0): the pinned dynarec cannot map executable " +
                "code on Android 10+.",
            style = MaterialTheme.typography.bodyMedium
        )
        // Blocks follow each list's iteration order, with cores above the "Also included" heading
        // and others below it.
        CoreLicenses.cores.forEach { LicenseBlock(it) }
        Text("Also included", style = MaterialTheme.typography.titleMedium)
        CoreLicenses.others.forEach { LicenseBlock(it) }
    }
}

@Composable
private fun LicenseBlock(license: CoreLicense) {
    // The 2dp spacing keeps a block's three lines tight, so each reads as one group against the
    // 16dp gaps between blocks.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(license.name, style = MaterialTheme.typography.titleMedium)
        Text("${license.system} · ${license.license}", style = MaterialTheme.typography.bodyMedium)
        // Shown as plain dimmed text; nothing here makes it tappable.
        Text(
            license.upstream,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
