/*
 * Forwards the native paths and the keep-local choice to the activity's resolveConflict.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.emulation.NativePaths

internal fun NativeEmulationActivity.resolveConflictLater(paths: NativePaths, keepLocal: Boolean) {
    resolveConflict(paths, keepLocal)
}
