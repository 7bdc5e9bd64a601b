package com.obranix.ogerfiles.core.emulation

import android.content.Context

/**
 * SharedPreferences store for the per-game "play in browser instead" choice.
 *
 * Keyed by game id; it feeds the `preferWeb` flag of [NativeSupport.decide]
 * ([WebFallbackReason.UserPrefersWeb]).
 */
object NativePlayPreference {

    private const val PREFS = "native_play"

    /**
     * With no stored choice this is false, so an eligible game goes native by default.
     */
    fun prefersWeb(context: Context, gameId: String): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(key(gameId), false)

    fun setPrefersWeb(context: Context, gameId: String, value: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key(gameId), value)
            .apply()
    }

    /**
     * Uses the raw game id, not NativePaths.safeId.
     */
    private fun key(gameId: String) = "preferWeb.$gameId"
}
