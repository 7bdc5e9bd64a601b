package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.emulation.NativePaths

/**
 * Returns whatever text syncBeforeBoot produces for the given paths.
 */
internal fun NativeEmulationActivity.syncForToast(store: NativePaths): String {
    return syncBeforeBoot(store)
}
