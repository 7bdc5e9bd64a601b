/*
 * Stores the server base URL as one string in private SharedPreferences and reads back an empty
 * string when none has been set.
 */
package com.obranix.ogerfiles.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Persists the ogerfiles server base URL in SharedPreferences. Empty means "not configured".
 */
class ServerPreferences(context: Context) : ServerUrlStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * orEmpty turns a null result into an empty string, so callers never get null.
     */
    override fun get(): String = prefs.getString(KEY, "").orEmpty()

    override fun set(url: String) {
        prefs.edit { putString(KEY, url) }
    }

    private companion object {
        const val FILE = "ogerfiles_server"
        const val KEY = "base_url"
    }
}
