package com.obranix.ogerfiles.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.core.emulation.ControlSettingsCodec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Persists the user's [ControlSettings] in a single Preferences DataStore JSON string. */
class ControlPreferences(context: Context) {
    /**
     * The application context is used, so the store never keeps an Activity alive.
     */
    private val store: DataStore<Preferences> = context.applicationContext.controlDataStore

    /** The saved settings, decoded from the stored string (which may be absent). */
    val settings: Flow<ControlSettings> = store.data.map { prefs ->
        ControlSettingsCodec.decode(prefs[Keys.controlSettings])
    }

    /** Writes [settings] atomically. */
    suspend fun save(settings: ControlSettings) {
        // Each save re-encodes the whole settings object and replaces the stored string, so the
        // last write wins.
        store.edit { it[Keys.controlSettings] = ControlSettingsCodec.encode(settings) }
    }

    private object Keys {
        /**
         * Renaming this key orphans saved data, and decode then receives null.
         */
        val controlSettings = stringPreferencesKey("control_settings")
    }
}
