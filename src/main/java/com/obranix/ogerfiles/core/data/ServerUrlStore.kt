package com.obranix.ogerfiles.core.data

/**
 * Persistence for the ogerfiles server base URL.
 */
interface ServerUrlStore {
    /**
     * Non-null; ServerPreferences returns "" when unset.
     */
    fun get(): String
    fun set(url: String)
}
