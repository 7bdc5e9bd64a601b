package com.obranix.ogerfiles.core.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.obranix.ogerfiles.core.files.DownloadsFilter
import com.obranix.ogerfiles.core.files.FileSort
import com.obranix.ogerfiles.core.files.RecentsLimits

/**
 * Persists library UI preferences: the downloads [filter] (stored by its id), the [sort] order,
 * whether unlisted uploads are shown ([showUnlisted]), whether the user's own unlisted uploads are
 * shown ([showUnlistedMine]), and the [recentsLimit] for the recents shelf, which is passed through
 * [RecentsLimits.normalize] on every read and write.
 */
class LibraryPreferences(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Passes null when nothing is stored and leaves the fallback to DownloadsFilter.fromStorage.
     */
    fun filter(): DownloadsFilter = DownloadsFilter.fromStorage(prefs.getString(KEY_FILTER, null))

    fun setFilter(filter: DownloadsFilter) {
        // The id is what fromStorage reads back, so ids must stay stable across releases.
        prefs.edit { putString(KEY_FILTER, filter.id) }
    }

    fun sort(): FileSort = FileSort.fromStorage(prefs.getString(KEY_SORT, null))

    fun setSort(sort: FileSort) {
        // Stored as the wire string, which FileSort.fromStorage must keep accepting.
        prefs.edit { putString(KEY_SORT, sort.wire) }
    }

    fun showUnlisted(): Boolean = prefs.getBoolean(KEY_UNLISTED, false)

    fun setShowUnlisted(value: Boolean) {
        prefs.edit { putBoolean(KEY_UNLISTED, value) }
    }

    /**
     * Defaults to true, unlike showUnlisted, so the user's own unlisted uploads show until turned
     * off.
     */
    fun showUnlistedMine(): Boolean = prefs.getBoolean(KEY_UNLISTED_MINE, true)

    fun setShowUnlistedMine(value: Boolean) {
        prefs.edit { putBoolean(KEY_UNLISTED_MINE, value) }
    }

    /**
     * The default applies only when nothing is stored.
     */
    fun recentsLimit(): Int = RecentsLimits.normalize(prefs.getInt(KEY_RECENTS, RecentsLimits.DEFAULT))

    fun setRecentsLimit(limit: Int) {
        prefs.edit { putInt(KEY_RECENTS, RecentsLimits.normalize(limit)) }
    }

    private companion object {
        const val FILE = "ogerfiles_library"
        const val KEY_FILTER = "filter"
        const val KEY_SORT = "sort"
        const val KEY_UNLISTED = "show_unlisted"
        const val KEY_UNLISTED_MINE = "show_unlisted_mine"
        /**
         * These are the on-disk names; renaming any of them resets that setting.
         */
        const val KEY_RECENTS = "recents_limit"
    }
}
