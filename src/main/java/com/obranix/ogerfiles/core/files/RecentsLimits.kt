package com.obranix.ogerfiles.core.files

object RecentsLimits {
    /**
     * Values outside this list, including zero or negative ones, normalize to DEFAULT.
     */
    val allowed = listOf(5, 10, 20, 50, 100)
    const val DEFAULT = 10

    /** Coerces a persisted value to a carousel-supported limit. */
    fun normalize(value: Int, allowed: List<Int> = RecentsLimits.allowed): Int =
        if (value in allowed) value else DEFAULT
}
