/*
 * Keeps one boolean filter setting in a Preferences DataStore; reads come as a Flow that falls
 * back to true, and writes go through a suspending edit.
 */
package com.obranix.ogerfiles.core.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the games "mobile-friendly only" filter.
 */
class GamesPreferences(context: Context) {
    private val store = context.applicationContext.gamesDataStore

    // Defaults to true when nothing has been stored yet.
    val mobileFriendlyOnly: Flow<Boolean> = store.data.map {
        it[Keys.mobileFriendlyOnly] ?: true
    }

    /**
     * Suspends until the edit is written, after which collectors of mobileFriendlyOnly receive the
     * new value.
     */
    suspend fun setMobileFriendlyOnly(enabled: Boolean) {
        store.edit { it[Keys.mobileFriendlyOnly] = enabled }
    }

    private object Keys {
        val mobileFriendlyOnly = booleanPreferencesKey(MOBILE_FRIENDLY_ONLY_KEY)
    }

    companion object {
        const val MOBILE_FRIENDLY_ONLY_KEY = "games.mobileFriendlyOnly"
    }
}

/**
 * Being a top-level delegate, every instance of the class shares one DataStore for this file name.
 */
private val Context.gamesDataStore by preferencesDataStore(name = "ogerfiles_games")
