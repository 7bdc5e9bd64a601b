/*
 * Hands the cleared control settings to the preferences store to persist them; callable only from
 * a coroutine.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.data.ControlPreferences
import com.obranix.ogerfiles.core.emulation.ControlSettings

internal suspend fun saveBoundControls(preferences: ControlPreferences, cleared: ControlSettings) {
    preferences.save(cleared)
}
