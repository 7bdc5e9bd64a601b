package com.obranix.ogerfiles.core.emulation

import kotlinx.serialization.Serializable

/**
 * One placed control on a layout canvas. `id` names the component; `x,y` is its
 * position and `w,h` its size. Serializable pure data.
 */
@Serializable
data class UnitFrame(
    /** Component id. */
    val id: String,
    val x: Float, val y: Float, val w: Float, val h: Float,
)
