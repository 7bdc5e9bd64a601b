package com.obranix.ogerfiles.core.emulation

/** Left/top/right/bottom insets. */
data class Insets4(val left: Int, val top: Int, val right: Int, val bottom: Int)
