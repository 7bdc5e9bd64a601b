package com.obranix.ogerfiles.feature.games

import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout

/**
 * A FrameLayout that offers key events to [keyHandler] before normal dispatch; a handler
 * returning true consumes the event.
 */
class InputFrame(context: Context) : FrameLayout(context) {
    var keyHandler: ((KeyEvent) -> Boolean)? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Read once into a local so the null check and the call use the same handler.
        val handler = keyHandler
        // No handler, or one returning false, falls through to normal dispatch.
        if (handler != null && handler(event)) return true
        return super.dispatchKeyEvent(event)
    }
}
