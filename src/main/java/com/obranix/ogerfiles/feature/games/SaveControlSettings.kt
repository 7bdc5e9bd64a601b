/*
 * Lets callers store ControlSettings through ControlPreferences with sanitized() applied first, as
 * a suspend call.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.data.ControlPreferences
import com.obranix.ogerfiles.core.emulation.ControlSettings

/** Saves the sanitized settings. */
internal suspend fun ControlPreferences.saveControlSettings(next: ControlSettings) {
    save(next.sanitized())
}
