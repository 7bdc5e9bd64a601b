/*
 * Declares the composition local through which composables reach the app's AppContainer.
 */
package com.obranix.ogerfiles.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.obranix.ogerfiles.core.AppContainer

/**
 * The app's [AppContainer], provided once by MainActivity at the root of the composition.
 */
val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    // Reading the local where no value has been provided throws at once with this message instead
    // of returning a default.
    error("No AppContainer provided")
}
