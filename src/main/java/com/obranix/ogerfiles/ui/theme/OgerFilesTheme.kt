/*
 * Chooses light or dark mode from ThemeMode, then chooses a colour scheme, dynamic when allowed
 * and supported or Material3's defaults otherwise, and wraps the content in MaterialTheme.
 */
package com.obranix.ogerfiles.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.obranix.ogerfiles.core.data.ThemeMode

/**
 * Material3 theme for the app. [ThemeMode.System] follows the device's dark setting; dynamic
 * (wallpaper) colours apply only from Android 12, where the platform provides them.
 */
@Composable
fun OgerFilesTheme(
    themeMode: ThemeMode,
    dynamicColor: Boolean,
    content: @Composable () -> Unit,
) {
    // The when is exhaustive over ThemeMode, so adding a mode fails to compile until it is mapped
    // here.
    val darkTheme = when (themeMode) {
        // Only System reads the device setting, and it is evaluated again on recomposition.
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    val colorScheme = when {
        // Both conditions must hold. When dynamicColor is true but the device runs below Android
        // 12, the code falls through to the default schemes.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // LocalContext is read only inside this branch, because only the dynamic schemes need
            // it.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // These are Material3's built-in schemes, with no custom colours.
        darkTheme -> darkColorScheme()
        else -> lightColorScheme()
    }
    // Composables under content read colorScheme through MaterialTheme.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
