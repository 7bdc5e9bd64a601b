/*
 * Fills the OgerFiles tab with PlaceholderScreen, showing the tab's title above a fixed
 * placeholder text.
 */
package com.obranix.ogerfiles.feature.ogerfiles

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.ui.PlaceholderScreen

@Composable
fun OgerFilesScreen(modifier: Modifier = Modifier) {
    // The tab label resource also serves as the heading here.
    PlaceholderScreen(R.string.tab_ogerfiles, R.string.ogerfiles_placeholder, modifier)
}
