/*
 * Checks the pure rules behind the control settings screen with plain JUnit: per-system overrides,
 * tints, controller bindings and layouts built on ControlSettings, sanitizing of out-of-range
 * values, the ControlSettingsCodec round trip, and debounced slider saves in SliderWrites. Each
 * with-method returns a new settings value, and several asserts use assertSame to prove that a
 * rejected change returns the very same instance. Times given to SliderWrites are plain
 * millisecond numbers, so the debounce is tested without clocks or sleeps.
 */
package com.obranix.ogerfiles.games

import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.core.emulation.ControlSettingsCodec
import com.obranix.ogerfiles.core.emulation.ControllerDefaults
import com.obranix.ogerfiles.core.emulation.ControllerKeys
import com.obranix.ogerfiles.core.emulation.JoypadButton
import com.obranix.ogerfiles.core.emulation.PadOrientation
import com.obranix.ogerfiles.core.emulation.PadSystem
import com.obranix.ogerfiles.core.emulation.PadThemes
import com.obranix.ogerfiles.core.emulation.SliderWrites
import com.obranix.ogerfiles.core.emulation.SystemControlOverride
import com.obranix.ogerfiles.core.emulation.UnitFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** The rules the control settings screen writes through: builders, sanitizing, the stored form, slider saves. */
class ControlSettingsRulesTest {
    /**
     * A single frame serves every layout, because only a non-empty list matters here.
     */
    private val frame = UnitFrame("dpad", 0.1f, 0.2f, 0.3f, 0.3f)

    @Test fun appearanceOverridesPerSystem() {
        val globals = ControlSettings(opacity = 0.5f, scale = 1.2f, showLabels = false)
        // Without an override a system uses the globals themselves.
        assertSame(globals, globals.resolved(PadSystem.NES))

        // Switching the override on copies the current appearance; later edits touch that system only.
        val on = globals.withOverride(PadSystem.NES, globals.resolved(PadSystem.NES))
        // The NES override now exists, so on.resolved(NES) returns the override. copy changes only
        // opacity, which is why the 1.2 scale carries over.
        val edited = on.withOverride(PadSystem.NES, on.resolved(PadSystem.NES).copy(opacity = 0.9f))
        assertEquals(0.9f, edited.resolved(PadSystem.NES).opacity)
        assertEquals(1.2f, edited.resolved(PadSystem.NES).scale)
        // SNES has no override and so reads the global 0.5. edited.opacity is the global field,
        // which the NES edit left at 0.5.
        assertEquals(0.5f, edited.resolved(PadSystem.SNES).opacity)
        assertEquals(0.5f, edited.opacity)

        // Fields left null in a stored override fall back to the globals, field by field.
        val partial = globals.copy(systemOverrides = mapOf("gba" to SystemControlOverride(turboHz = 8)))
        assertEquals(8, partial.resolved(PadSystem.GBA).turboHz)
        assertEquals(1.2f, partial.resolved(PadSystem.GBA).scale)
        // Removing NES's only override gives back settings equal to globals, though not the same
        // instance.
        assertEquals(globals, edited.withoutOverride(PadSystem.NES))

        // Every pad theme shows a press: its pressed colour is not the idle fill.
        PadThemes.all.forEach { assertNotEquals(it.id, it.fill, it.pressed) }
    }

    @Test fun tintsBindingsAndResets() {
        val base = ControlSettings()
        // Unknown control ids are ignored; clearing the last tint drops the system's entry.
        assertSame(base, base.withTint(PadSystem.SNES, "no-such-control", 1))
        val tinted = base.withTint(PadSystem.SNES, "dpad", 0xFFE53935.toInt())
        assertEquals(mapOf("snes" to mapOf("dpad" to 0xFFE53935.toInt())), tinted.controlTints)
        // Passing null clears the tint. Because dpad was the only SNES tint, the "snes" key
        // disappears too, leaving an empty map.
        assertEquals(emptyMap<String, Any>(), tinted.withTint(PadSystem.SNES, "dpad", null).controlTints)

        // Binding a key already in use swaps the two buttons; the whole map is stored for the system.
        assertSame(base, base.withControllerBinding(PadSystem.SNES, JoypadButton.A, 12345))
        // After the swap, B holds BUTTON_B. So before the binding, A held BUTTON_B and B held
        // BUTTON_A, and binding BUTTON_A to A moved A's old key over to B.
        val bound = base.withControllerBinding(PadSystem.SNES, JoypadButton.A, ControllerKeys.BUTTON_A)
        val map = bound.controllerMap(PadSystem.SNES)
        assertEquals(ControllerKeys.BUTTON_A, map.keyFor(JoypadButton.A))
        assertEquals(ControllerKeys.BUTTON_B, map.keyFor(JoypadButton.B))
        // Changing one button stores the complete map, with one entry per JoypadButton, rather
        // than just the difference.
        assertEquals(JoypadButton.entries.size, bound.controllerMaps.getValue("snes").size)
        // NES was never bound, so it still reads its defaults.
        assertEquals(ControllerDefaults.forSystem(PadSystem.NES), bound.controllerMap(PadSystem.NES))
        assertEquals(ControllerDefaults.forSystem(PadSystem.SNES), bound.withoutControllerMap(PadSystem.SNES).controllerMap(PadSystem.SNES))

        // "Reset this system" drops the family's layouts (GBC shares GB's), its override and tints, nothing else.
        val full = base
            .withLayout(PadSystem.GBC, PadOrientation.PORTRAIT, listOf(frame))
            .withLayout(PadSystem.NES, PadOrientation.LANDSCAPE, listOf(frame))
            .withOverride(PadSystem.GBC, base)
            .withTint(PadSystem.GBC, "dpad", 1)
            .withTint(PadSystem.NES, "dpad", 2)
        // The GBC layout is stored under the "gb" family key, so keys take the form
        // "<family>-<orientation>".
        assertEquals(setOf("gb-portrait", "nes-landscape"), full.layouts.keys)
        // The GBC reset removes gb-portrait, the override and the GBC tints. The NES layout and
        // NES tint stay.
        val reset = full.withoutSystem(PadSystem.GBC)
        assertEquals(setOf("nes-landscape"), reset.layouts.keys)
        assertEquals(emptyMap<String, Any>(), reset.systemOverrides)
        assertEquals(setOf("nes"), reset.controlTints.keys)
        // An empty frame list removes a layout.
        assertEquals(emptyMap<String, Any>(), reset.withLayout(PadSystem.NES, PadOrientation.LANDSCAPE, emptyList()).layouts)
    }

    @Test fun sanitizingAndTheStoredForm() {
        val wild = ControlSettings(
            opacity = 5f,
            scale = 0.1f,
            hapticStrength = -1f,
            themeId = "night",
            pressedHighlight = "sparkle",
            turboHz = 99,
            layouts = mapOf("gbc-portrait" to listOf(frame), "gb-landscape" to listOf(frame), "nes-portrait" to emptyList()),
            systemOverrides = mapOf("snes" to SystemControlOverride(opacity = 0f, themeId = "nope"), "c64" to SystemControlOverride()),
            controlTints = mapOf("nes" to mapOf("dpad" to 1, "bogus" to 2), "c64" to mapOf("dpad" to 3)),
            controllerMaps = mapOf("snes" to mapOf("A" to 96, "B" to 96, "Q" to 97, "X" to 5), "gba" to mapOf("Q" to 96)),
        )
        // Each value is clamped into its range: opacity 5 falls to 1, scale 0.1 rises to 0.6,
        // haptic strength -1 rises to 0 and turbo 99 falls to 15.
        val clean = wild.sanitized()
        assertEquals(1f, clean.opacity)
        assertEquals(0.6f, clean.scale)
        assertEquals(0f, clean.hapticStrength)
        assertEquals("dark", clean.themeId) // a legacy theme id maps to its replacement
        // An unknown highlight name falls back to "fill".
        assertEquals("fill", clean.pressedHighlight)
        assertEquals(15, clean.turboHz)
        // gbc-portrait is renamed to the family key gb-portrait, gb-landscape is kept, and the
        // empty nes-portrait list is dropped.
        assertEquals(setOf("gb-portrait", "gb-landscape"), clean.layouts.keys)
        // Override opacity 0 is raised to 0.15 and the unknown theme becomes "default". The c64
        // entry goes because that system is not known.
        assertEquals(mapOf("snes" to SystemControlOverride(opacity = 0.15f, themeId = "default")), clean.systemOverrides)
        // The unknown control "bogus" and the unknown system c64 are both removed from the tints.
        assertEquals(mapOf("nes" to mapOf("dpad" to 1)), clean.controlTints)
        // Unknown buttons and keys go, and a key stays with the first button that claims it.
        assertEquals(mapOf("snes" to mapOf("A" to 96)), clean.controllerMaps)

        // The stored text decodes to the sanitized settings; anything unreadable gives defaults.
        assertEquals(clean, ControlSettingsCodec.decode(ControlSettingsCodec.encode(wild)))
        assertEquals(ControlSettings(), ControlSettingsCodec.decode(null))
        assertEquals(ControlSettings(), ControlSettingsCodec.decode("  "))
        assertEquals(ControlSettings(), ControlSettingsCodec.decode("{not json"))
        // Stored text from another version: unknown keys are skipped, values still clamped.
        val stored = ControlSettingsCodec.decode("""{"opacity": 3, "showLabels": false, "newThing": [1]}""")
        // The opacity of 3 is clamped to 1, showLabels is kept, and newThing is ignored. Every
        // other field takes its default.
        assertEquals(ControlSettings(opacity = 1f, showLabels = false), stored)
    }

    @Test fun sliderValuesAreSavedOnceTheySettle() {
        // A value becomes due 300 ms after the last change.
        val writes = SliderWrites(debounceMillis = 300)
        val a = ControlSettings(opacity = 0.3f)
        val b = ControlSettings(opacity = 0.7f)
        assertNull(writes.due(0))

        writes.onChange(1_000, a)
        // The first change at 1000 is due at 1300, so it is not due yet at 1299.
        assertNull(writes.due(1_299))
        writes.onChange(1_200, b) // the latest value wins and restarts the wait
        // The second change at 1200 moves the due time to 1500.
        assertNull(writes.due(1_499))
        assertEquals(b, writes.due(1_500))
        assertNull(writes.due(2_000)) // given out once

        // Letting go of the slider takes the value at once.
        writes.onChange(3_000, a)
        // finish hands back the pending value whatever the time, then clears it, so the next
        // finish and a later due both return null.
        assertEquals(a, writes.finish())
        assertNull(writes.finish())
        assertNull(writes.due(9_000))
    }
}
