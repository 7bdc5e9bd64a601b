/*
 * Runs syncBeforeBoot on the native paths and returns its string result.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.emulation.NativePaths

internal fun NativeEmulationActivity.syncForToast(paths: NativePaths): String {
    return syncBeforeBoot(paths)
}
