package com.obranix.ogerfiles.shell

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/** The four bottom-bar tabs, in bar order. */
val TAB_LABELS = listOf("OgerFiles", "Recents", "Games", "More")

/** A bottom-bar item (the library's filter chips are selectable too, but not tabs). */
val isTab: SemanticsMatcher = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

/** The bottom-bar tab labelled [label]. */
fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction = onNode(hasText(label) and isTab)
