/*
 * Defines the two touch behaviors, ROLLOVER and HOLD_LOCK, as enum constants.
 */
package com.obranix.ogerfiles.core.emulation

enum class TouchBehavior { ROLLOVER, HOLD_LOCK }
