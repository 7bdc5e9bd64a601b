package com.obranix.ogerfiles.core.files

/**
 * The sort controls the browse grid exposes: **Name (A-Z), Name (Z-A),
 * Date Uploaded (Newest), Date Uploaded (Oldest)**. Each has a [wire] value
 * sent as the sort parameter.
 */
enum class FileSort(val wire: String, val label: String) {
    Name("name", "Name (A-Z)"),
    NameDesc("name_desc", "Name (Z-A)"),
    Newest("newest", "Date Uploaded (Newest)"),
    Oldest("oldest", "Date Uploaded (Oldest)");

    companion object {
        /**
         * The wire value doubles as the stored key; a null or unknown value falls back to Name.
         */
        fun fromStorage(value: String?): FileSort =
            entries.firstOrNull { it.wire == value } ?: Name
    }
}
