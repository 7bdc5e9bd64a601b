/*
 * Declares the one Preferences DataStore file where the app's control settings are kept.
 */
package com.obranix.ogerfiles.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates a single instance and returns it from whichever Context reads it.
 */
internal val Context.controlDataStore: DataStore<Preferences> by preferencesDataStore(name = "ogerfiles_controls")
