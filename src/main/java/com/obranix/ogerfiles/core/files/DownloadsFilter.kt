package com.obranix.ogerfiles.core.files

/**
 * The "Downloads" screen's category filter bar: **Recents, Images, Videos,
 * Music, Games, Misc, Archives, All Files**, plus **My Uploads** for a signed-in
 * user.
 */
enum class DownloadsFilter(val id: String, val label: String) {
    /**
     * Declaration order is the filter bar's order, and each id is the stored value that
     * fromStorage matches, so changing an id stops saved choices from matching.
     */
    Recents("recents", "Recents"),
    Images("images", "Images"),
    Videos("videos", "Videos"),
    Music("music", "Music"),
    Games("games", "Games"),
    Misc("misc", "Misc"),
    /**
     * The id is singular to match the server pseudo-category below.
     */
    Archives("archive", "Archives"),
    All("all", "All Files"),
    Mine("mine", "My Uploads");

    /** The server pseudo-category for this filter, or null for Recents/All/Mine (no client filter). */
    val category: String? get() = when (this) {
        Images -> "images"
        Videos -> "videos"
        Music -> "music"
        Games -> "games"
        Misc -> "misc"
        Archives -> "archive" // the pseudo-category is singular ("archive", not "archives")
        All, Mine, Recents -> null
    }

    /**
     * The sort this filter opens with. Upload-centric views (Recents, My
     * Uploads) open on Newest; every category view opens in **Name (A-Z)**.
     */
    val defaultSort: FileSort get() = when (this) {
        Recents, Mine -> FileSort.Newest
        else -> FileSort.Name
    }

    companion object {
        /** The filter bar, given whether a user is signed in (My Uploads). */
        fun bar(signedIn: Boolean): List<DownloadsFilter> =
            if (signedIn) entries else entries.filter { it != Mine }

        /**
         * A null, unknown or outdated stored id falls back to Recents.
         */
        fun fromStorage(value: String?): DownloadsFilter =
            entries.firstOrNull { it.id == value } ?: Recents
    }
}
