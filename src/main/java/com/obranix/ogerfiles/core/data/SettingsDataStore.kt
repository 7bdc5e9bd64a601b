/*
 * Gives every Context access to one shared preferences store, saved under the name
 * ogerfiles_settings.
 */
package com.obranix.ogerfiles.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate caches the store it creates, so each call returns the same instance.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "ogerfiles_settings")
