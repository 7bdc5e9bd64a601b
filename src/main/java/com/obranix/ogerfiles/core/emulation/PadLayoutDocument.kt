package com.obranix.ogerfiles.core.emulation

/**
 * Persistence/logic for the on-device pad editor.
 *
 * Holds the user-rearranged button frames per (system, orientation) slot, with
 * a missing entry meaning "use the generated preset for that slot".
 */
class PadLayoutDocument {

    /**
     * A missing key means the generated preset; both writers never store an empty list.
     */
    private val overrides = HashMap<String, List<UnitFrame>>()

    /** Storage key for a `(system, orientation)` slot. */
    fun key(system: PadSystem, orientation: PadOrientation): String =
        ControlLayoutKeys.key(system, orientation)

    /** The overridden frames for the slot, or empty when it's still default. */
    fun overrides(system: PadSystem, orientation: PadOrientation): List<UnitFrame> =
        overrides[key(system, orientation)] ?: emptyList()

    /** True when the slot renders the generated preset (no overrides). */
    fun isDefault(system: PadSystem, orientation: PadOrientation): Boolean =
        overrides[key(system, orientation)].orEmpty().isEmpty()

    /**
     * Whole-slot write. [frames] is validated (non-empty id not starting with
     * "ui-", positive size) and stored in the order given.
     *
     * An empty (after validation) list collapses the slot to default.
     */
    fun setOverrides(system: PadSystem, orientation: PadOrientation, frames: List<UnitFrame>) {
        // Drops ids starting with "ui-" and zero, negative or NaN sizes; order and duplicates are
        // kept. Must stay in step with replaceAll.
        val clean = frames.filter { it.id.isNotEmpty() && !it.id.startsWith("ui-") && it.w > 0f && it.h > 0f }
        val k = key(system, orientation)
        // Removing rather than storing an empty list keeps storedKeys limited to real overrides.
        if (clean.isEmpty()) overrides.remove(k) else overrides[k] = clean
    }

    /** Reset one slot to the generated preset. */
    fun reset(system: PadSystem, orientation: PadOrientation) {
        overrides.remove(key(system, orientation))
    }

    /** Reset every slot. */
    fun resetAll() {
        overrides.clear()
    }

    /** Slots that currently carry an override. */
    fun storedKeys(): Set<String> = overrides.keys.toSet()

    /** Replaces all stored overrides with [layouts]. */
    fun replaceAll(layouts: Map<String, List<UnitFrame>>) {
        // Clearing first makes any slot absent from layouts revert to default.
        overrides.clear()
        // Same per-frame validation as setOverrides; a slot that validates down
        // to empty loads as default.
        for ((k, frames) in layouts) {
            // Keys are stored as given, without checking them against key().
            val valid = frames.filter { it.id.isNotEmpty() && !it.id.startsWith("ui-") && it.w > 0f && it.h > 0f }
            if (valid.isNotEmpty()) overrides[k] = valid
        }
    }

}
