package com.obranix.ogerfiles.core.emulation

/**
 * Debounces slider-driven sets so a drag writes the setting once it settles instead of on every
 * change.
 */
class SliderWrites(private val debounceMillis: Long = 300L) {
    private var pending: ControlSettings? = null
    /**
     * -1 means nothing is queued; it is reset together with pending.
     */
    private var pendingAt: Long = -1L

    /** Record a new slider value; the latest wins and restarts the settle window. */
    fun onChange(now: Long, next: ControlSettings) {
        pending = next
        pendingAt = now
    }

    /**
     * Returns the value to persist once it has settled ([debounceMillis] after the last change),
     * clearing it; null while still dragging or with nothing queued.
     */
    fun due(now: Long): ControlSettings? {
        val value = pending ?: return null
        // With 300 ms, a change at 1000 is due from now = 1300; earlier calls return null.
        if (pendingAt < 0L || now - pendingAt < debounceMillis) return null
        pending = null
        pendingAt = -1L
        return value
    }

    /** Takes the pending value that must persist now, or null if nothing is pending. */
    fun finish(): ControlSettings? {
        // Ignores the settle window, so a value still inside it is returned at once.
        val value = pending
        pending = null
        pendingAt = -1L
        return value
    }
}
