package com.obranix.ogerfiles.core.emulation

/**
 * PURE gate deciding whether the on-screen (touch) controls render alongside a physical
 * pad. [controllerConnected] is true when a gamepad is attached, and [userWantsOnScreen]
 * is the opt-in "show on-screen controls alongside a controller" setting. Returns whether
 * the overlay should be drawn: touch is always shown with no pad; with a pad attached it
 * shows only if the user opted in.
 */
object TouchWithController {
    /**
     * With no pad the result is always true; with a pad it follows the setting.
     */
    fun showOnScreen(controllerConnected: Boolean, userWantsOnScreen: Boolean): Boolean =
        !controllerConnected || userWantsOnScreen
}
