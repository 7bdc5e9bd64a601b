package com.obranix.ogerfiles.feature.ogerfiles

/** What the library shows over its list for the selected file. */
enum class Overlay { None, Viewer, Details }
