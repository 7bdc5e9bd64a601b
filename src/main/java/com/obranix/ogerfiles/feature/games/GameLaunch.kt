package com.obranix.ogerfiles.feature.games

/**
 * How a game opens: on the on-device emulator or in a WebView.
 */
enum class GameLaunch {
    /** Open in an in-app WebView. */
    Web,

    /** Launch the on-device emulator. */
    Native,
}
