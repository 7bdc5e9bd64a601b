/*
 * Calls downloadRom with an empty string in place of a null URL and returns its string.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.emulation.NativePaths

internal fun NativeEmulationActivity.downloadLocalRom(paths: NativePaths, romUrl: String?): String {
    return downloadRom(paths, romUrl.orEmpty())
}
