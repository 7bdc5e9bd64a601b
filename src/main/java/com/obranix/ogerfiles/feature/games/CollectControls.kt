/*
 * Collects the control-settings flow, handing each emitted value to a ControlsCollector bound to
 * the activity.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.data.ControlPreferences

internal suspend fun collectControls(preferences: ControlPreferences, activity: NativeEmulationActivity) {
    preferences.settings.collect(ControlsCollector(activity))
}
