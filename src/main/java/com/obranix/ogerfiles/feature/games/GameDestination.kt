package com.obranix.ogerfiles.feature.games

/**
 * Where tapping a game card should route.
 */
enum class GameDestination {
    /** Members-only title opened while signed out. */
    MembersOnly,

    /** Open the game in a WebView. */
    Web,

    /** Launch the on-device emulator. */
    Native,
}
