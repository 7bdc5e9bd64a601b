/*
 * Holds touch-pad and physical-controller preferences as an immutable value in which every change
 * returns a new copy. `sanitized` clamps numeric ranges, routes theme, highlight and turbo values
 * through their lookups, and drops entries whose system wire key, button name, key code or control
 * id is not recognised. `resolved` layers one system's override onto the globals. Controller
 * bindings are stored per system as button name → key code and rebuilt on read by applying them
 * over `ControllerDefaults`.
 */
package com.obranix.ogerfiles.core.emulation

import kotlinx.serialization.Serializable

/**
 * Emulation touch-control preferences. Per-system appearance overrides in
 * [systemOverrides] are applied on top of the globals via [resolved].
 */
@Serializable
data class ControlSettings(
    val opacity: Float = 0.45f,
    val scale: Float = 1.0f,
    val hapticsEnabled: Boolean = true,
    val hapticStrength: Float = 0.6f,
    val themeId: String = "default",
    val showLabels: Boolean = true,
    val pressedHighlight: String = PressedHighlight.FILL.id,
    val turboHz: Int = TurboGate.DEFAULT_HZ,
    val pendingEdit: Boolean = false,
    val layouts: Map<String, List<UnitFrame>> = emptyMap(),
    /** Per-system appearance overrides (null field = use global). Wire key. */
    val systemOverrides: Map<String, SystemControlOverride> = emptyMap(),
    /** Per-system keypad-button colour tints: wire key → controlId → colour. */
    val controlTints: Map<String, Map<String, Int>> = emptyMap(),
    /** Also draw the virtual pad while a physical controller is connected. */
    val showTouchWithController: Boolean = false,
    /** Per-system controller mapping overrides (JoypadButton → keycode), wire key. */
    val controllerMaps: Map<String, Map<String, Int>> = emptyMap(),
) {
    /**
     * Numbers are clamped, so opacity 0.05 becomes 0.15 and scale 2.0 becomes 1.6. Theme and
     * highlight ids are replaced by the id of whichever entry `byId` or `fromId` returns.
     */
    fun sanitized(): ControlSettings = copy(
        opacity = opacity.coerceIn(0.15f, 1f),
        scale = scale.coerceIn(0.6f, 1.6f),
        hapticStrength = hapticStrength.coerceIn(0f, 1f),
        themeId = PadThemes.byId(themeId).id,
        pressedHighlight = PressedHighlight.fromId(pressedHighlight).id,
        turboHz = TurboGate.clampHz(turboHz),
        layouts = mergeLayoutKeys(layouts),
        systemOverrides = sanitizeOverrides(systemOverrides),
        controlTints = sanitizeTints(controlTints),
        controllerMaps = sanitizeMaps(controllerMaps),
    )

    /** Globals with the per-system override for [system] applied, field by field. */
    fun resolved(system: PadSystem): ControlSettings {
        // With no override stored for the system, the globals are returned unchanged. Otherwise
        // each null override field keeps the global value, so an override holding only scale 1.2
        // yields the global opacity with scale 1.2.
        val o = systemOverrides[system.wire] ?: return this
        return copy(
            opacity = o.opacity ?: opacity,
            scale = o.scale ?: scale,
            hapticsEnabled = o.hapticsEnabled ?: hapticsEnabled,
            hapticStrength = o.hapticStrength ?: hapticStrength,
            themeId = o.themeId ?: themeId,
            showLabels = o.showLabels ?: showLabels,
            pressedHighlight = o.pressedHighlight ?: pressedHighlight,
            turboHz = o.turboHz ?: turboHz,
        )
    }

    /** Store/clear the layout for one console-family + orientation. */
    fun withLayout(
        system: PadSystem,
        orientation: PadOrientation,
        frames: List<UnitFrame>,
    ): ControlSettings {
        val k = ControlLayoutKeys.key(system, orientation)
        // An empty frame list deletes the key instead of storing an empty entry, which matches
        // `mergeLayoutKeys` dropping empty lists.
        return copy(layouts = if (frames.isEmpty()) layouts - k else layouts + (k to frames))
    }

    /** Remove the saved layouts, appearance override and tints for one console. */
    fun withoutSystem(system: PadSystem): ControlSettings {
        val family = ControlLayoutKeys.family(system)
        // Layout keys are built from the family name, while the override and tints below are
        // removed by the system's own wire key.
        val keys = setOf(family + "-" + PadOrientation.PORTRAIT.wire, family + "-" + PadOrientation.LANDSCAPE.wire)
        return copy(
            layouts = layouts.filterKeys { it !in keys },
            systemOverrides = systemOverrides - system.wire,
            controlTints = controlTints - system.wire,
        )
    }

    fun withoutLayouts(): ControlSettings = copy(layouts = emptyMap())

    fun controllerMap(system: PadSystem): ControllerMap {
        // A system with no stored map gets the defaults as they are.
        val raw = controllerMaps[system.wire] ?: return ControllerDefaults.forSystem(system)
        var map = ControllerDefaults.forSystem(system)
        for ((button, keyCode) in raw) {
            // Names that match no `JoypadButton` and key codes that `ControllerKeys` does not know
            // are skipped. Only valid stored bindings are applied over the defaults, in the stored
            // map's order.
            val b = JoypadButton.entries.find { it.name == button } ?: continue
            if (ControllerKeys.known(keyCode)) map = map.withBinding(b, keyCode)
        }
        return map
    }

    fun withControllerBinding(
        system: PadSystem,
        button: JoypadButton,
        keyCode: Int,
    ): ControlSettings {
        // An unknown key code leaves the settings unchanged.
        if (!ControllerKeys.known(keyCode)) return this
        val map = controllerMap(system).withBinding(button, keyCode)
        // The full resulting binding set, defaults included, is persisted under button names. It
        // is not stored as a single changed entry.
        val out = LinkedHashMap<String, Int>(map.bindings.size)
        for ((b, k) in map.bindings) out[b.name] = k
        return copy(controllerMaps = controllerMaps + (system.wire to out))
    }

    fun withoutControllerMap(system: PadSystem): ControlSettings =
        copy(controllerMaps = controllerMaps - system.wire)

    private fun sanitizeMaps(raw: Map<String, Map<String, Int>>): Map<String, Map<String, Int>> {
        val out = LinkedHashMap<String, Map<String, Int>>()
        for ((wire, m) in raw) {
            // Maps for unknown system wire keys are dropped.
            if (PadSystem.entries.none { it.wire == wire }) continue
            val kept = LinkedHashMap<String, Int>()
            for ((button, keyCode) in m) {
                if (JoypadButton.entries.none { it.name == button }) continue
                if (!ControllerKeys.known(keyCode)) continue
                // The first button in iteration order keeps a key code that is used more than
                // once. For example, A→96 followed by B→96 keeps only A.
                if (kept.containsValue(keyCode)) continue
                kept[button] = keyCode
            }
            // A system left with no valid bindings is removed entirely.
            if (kept.isNotEmpty()) out[wire] = kept
        }
        return out
    }

    /** Store every appearance value of [appearance] as the override for [system]. */
    fun withOverride(system: PadSystem, appearance: ControlSettings): ControlSettings = copy(
        systemOverrides = systemOverrides + (
            system.wire to SystemControlOverride(
                opacity = appearance.opacity,
                scale = appearance.scale,
                hapticsEnabled = appearance.hapticsEnabled,
                hapticStrength = appearance.hapticStrength,
                themeId = appearance.themeId,
                showLabels = appearance.showLabels,
                pressedHighlight = appearance.pressedHighlight,
                turboHz = appearance.turboHz,
            )
        ),
    )

    fun withoutOverride(system: PadSystem): ControlSettings = copy(systemOverrides = systemOverrides - system.wire)

    fun withTint(
        system: PadSystem,
        controlId: String,
        color: Int?,
    ): ControlSettings {
        // Unknown control ids are ignored.
        if (controlId !in ControlTints.knownIds) return this
        val per = controlTints[system.wire].orEmpty().let {
            // A null colour clears that control's tint, and any other value sets or replaces it.
            if (color == null) it - controlId else it + (controlId to color)
        }
        // When the last tint for a system is cleared, the system's entry is removed so no empty
        // map is kept.
        return copy(controlTints = if (per.isEmpty()) controlTints - system.wire else controlTints + (system.wire to per))
    }

    private fun mergeLayoutKeys(raw: Map<String, List<UnitFrame>>): Map<String, List<UnitFrame>> {
        val out = LinkedHashMap<String, List<UnitFrame>>()
        for ((key, frames) in raw) {
            // Empty frame lists are discarded. If two non-gbc keys normalise to the same key, the
            // later one in iteration order wins.
            if (frames.isNotEmpty() && !key.startsWith("gbc-")) out[ControlLayoutKeys.normalize(key)] = frames
        }
        // A gbc-* layout is kept only when no other layout was saved under
        // the same normalized key.
        for ((key, frames) in raw) {
            if (frames.isNotEmpty() && key.startsWith("gbc-")) {
                val norm = ControlLayoutKeys.normalize(key)
                if (norm !in out) out[norm] = frames
            }
        }
        return out
    }

    private fun sanitizeOverrides(
        raw: Map<String, SystemControlOverride>,
    ): Map<String, SystemControlOverride> {
        val out = LinkedHashMap<String, SystemControlOverride>()
        for ((wire, o) in raw) {
            // Overrides for unknown system wire keys are dropped.
            if (PadSystem.entries.none { it.wire == wire }) continue
            // Each non-null field is clamped with the same bounds as the globals. Null fields stay
            // null so that `resolved` still falls back to the global value. `hapticsEnabled` and
            // `showLabels` are copied unchanged.
            out[wire] = o.copy(
                opacity = o.opacity?.coerceIn(0.15f, 1f),
                scale = o.scale?.coerceIn(0.6f, 1.6f),
                hapticStrength = o.hapticStrength?.coerceIn(0f, 1f),
                themeId = o.themeId?.let { PadThemes.byId(it).id },
                pressedHighlight = o.pressedHighlight?.let { PressedHighlight.fromId(it).id },
                turboHz = o.turboHz?.let { TurboGate.clampHz(it) },
            )
        }
        return out
    }

    private fun sanitizeTints(
        raw: Map<String, Map<String, Int>>,
    ): Map<String, Map<String, Int>> {
        val out = LinkedHashMap<String, Map<String, Int>>()
        for ((wire, m) in raw) {
            if (PadSystem.entries.none { it.wire == wire }) continue
            // Only tints for known control ids are kept, and the colour values are not checked. A
            // system with no tints left is omitted.
            val kept = m.filterKeys { it in ControlTints.knownIds }
            if (kept.isNotEmpty()) out[wire] = kept
        }
        return out
    }
}
