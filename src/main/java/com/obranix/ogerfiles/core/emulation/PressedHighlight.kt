/*
 * Lists pressed-button highlight styles by stored id; fromId maps null or unknown ids to FILL.
 */
package com.obranix.ogerfiles.core.emulation

enum class PressedHighlight(val id: String) {
    FILL("fill"),
    OUTLINE("outline"),
    NONE("none");

    companion object {
        fun fromId(id: String?): PressedHighlight = entries.firstOrNull { it.id == id } ?: FILL
    }
}
