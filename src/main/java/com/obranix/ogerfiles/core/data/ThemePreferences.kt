/*
 * Keeps the chosen theme mode in the shared settings store. themeMode decodes the stored string on
 * every store change, and setThemeMode writes the encoded mode under the same key.
 */
package com.obranix.ogerfiles.core.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class ThemePreferences(context: Context) {
    /**
     * Using the application context keeps the store from holding onto a shorter-lived context.
     */
    private val store = context.applicationContext.settingsDataStore

    val themeMode: Flow<ThemeMode> = store.data.map { preferences ->
        ThemeMode.fromStorage(preferences[Keys.themeMode])
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        store.edit { preferences ->
            preferences[Keys.themeMode] = mode.storageValue()
        }
    }

    private object Keys {
        val themeMode = stringPreferencesKey("theme_mode")
    }
}
