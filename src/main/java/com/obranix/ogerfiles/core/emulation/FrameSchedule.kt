package com.obranix.ogerfiles.core.emulation

/**
 * Pure frame-pacing math: callers pass in `System.nanoTime()`-style
 * timestamps as plain longs.
 */
object FrameSchedule {
    /**
     * Whether a frame is due at [nowNanos] for a frame scheduled at
     * [deadlineNanos], with a 2ms tolerance.
     */
    fun due(nowNanos: Long, deadlineNanos: Long): Boolean =
        nowNanos + 2_000_000L >= deadlineNanos

    /**
     * `1_000_000_000 / fps` nanoseconds per frame (60 fps when [fps] is below
     * 1), lengthened by 1% when the audio buffer holds more than 0.1s and
     * shortened by 1% when it holds less than 0.03s.
     */
    fun intervalNanos(fps: Double, audioFillSeconds: Double): Long {
        val f = if (fps < 1.0) 60.0 else fps
        // At 60 fps the base is 16_666_666 ns; 1% longer gives 16_833_332, 1% shorter 16_499_999.
        val base = (1_000_000_000.0 / f).toLong()
        return when {
            // Longer frames produce audio more slowly and let a full buffer drain; shorter frames
            // refill a low one.
            audioFillSeconds > 0.10 -> (base * 1.01).toLong()
            audioFillSeconds < 0.03 -> (base * 0.99).toLong()
            else -> base
        }
    }

    /**
     * Advance the frame accountant: on-beat when behind by less than one
     * [intervalNanos], otherwise re-anchor to `now + interval`, so a long
     * stall never produces a burst of catch-up frames.
     */
    fun nextDeadline(nowNanos: Long, deadlineNanos: Long, intervalNanos: Long): Long {
        val next = deadlineNanos + intervalNanos
        // Deadline 100, interval 16, now 130: 116 is already past, so the result is 146.
        return if (next < nowNanos) nowNanos + intervalNanos else next
    }
}
