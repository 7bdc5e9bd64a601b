package com.obranix.ogerfiles.core.emulation

/**
 * A hit on an editable pad element: [id] identifies the element and
 * [resize] tells whether the hit is a resize.
 */
data class EditHit(val id: String, val resize: Boolean)
