package com.obranix.ogerfiles.core.files

/**
 * The shared query state every [DownloadsFilter] reads: filter, sort,
 * Recents limit, unlisted toggle, search and the user's sign-in/admin state.
 */
data class DownloadsQuery(
    val filter: DownloadsFilter,
    val sort: FileSort,
    /** Cap for the Recents view. */
    val recentsLimit: Int,
    val showUnlisted: Boolean,
    val search: String,
    /** Whether a user is signed in at all. */
    val signedIn: Boolean,
    /** Whether the signed-in user is an admin. */
    val isAdmin: Boolean,
) {
    /**
     * The sort actually requested: Recents always uses Newest, regardless of [sort].
     */
    val effectiveSort: FileSort
        get() = if (filter == DownloadsFilter.Recents) FileSort.Newest else sort

    /**
     * Whether unlisted files are actually requested.
     *   - **Mine**: when signed in and [showUnlisted] is requested.
     *   - Every other filter: only for a signed-in admin who requested [showUnlisted].
     */
    val effectiveShowUnlisted: Boolean
        get() = when (filter) {
            // My Uploads needs no admin rights, but a signed-out user never gets unlisted files on
            // any filter.
            DownloadsFilter.Mine -> signedIn && showUnlisted
            else -> signedIn && isAdmin && showUnlisted
        }

    /**
     * Whether the UI should show the Show Unlisted toggle. When the server
     * says so (true/false), use that; when absent (`null`), allow it for a
     * signed-in user on Mine or a signed-in admin.
     */
    fun canToggleUnlisted(serverAllows: Boolean?): Boolean {
        // An explicit false from the server hides the toggle even for an admin; only a null answer
        // falls back to the local sign-in and admin rules.
        return serverAllows ?: ((signedIn && filter == DownloadsFilter.Mine) || (signedIn && isAdmin))
    }
}
