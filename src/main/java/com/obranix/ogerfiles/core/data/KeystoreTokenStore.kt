package com.obranix.ogerfiles.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Token store backed by [EncryptedSharedPreferences]: keys are encrypted with AES-256-SIV and
 * values with AES-256-GCM under a master key held in the Android Keystore, so the API token is
 * never persisted in plaintext.
 */
class KeystoreTokenStore(context: Context) : TokenStore {

    // Created lazily; building the master key touches the Android Keystore.
    private val prefs: SharedPreferences by lazy {
        val appContext = context.applicationContext
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            appContext,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Blank stored values read as null, so callers get either a usable token or null.
     */
    override fun getToken(): String? = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }

    override fun setToken(token: String?) {
        prefs.edit {
            // Null or blank removes the entry instead of storing it, which keeps it consistent
            // with getToken.
            if (token.isNullOrBlank()) remove(KEY_TOKEN) else putString(KEY_TOKEN, token)
        }
    }

    private companion object {
        /**
         * Renaming the file or key orphans the existing encrypted token.
         */
        const val FILE_NAME = "ogerfiles_api_token"
        const val KEY_TOKEN = "api_token"
    }
}
