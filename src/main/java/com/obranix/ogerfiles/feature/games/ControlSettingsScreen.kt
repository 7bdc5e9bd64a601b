/*
 * Edits ControlSettings in memory and writes them through ControlPreferences. The stored flow
 * seeds the screen. After the first change, the local edited copy is what the screen shows.
 * Toggles, chips and key bindings call save, which writes at once. Slider drags call slide, which
 * only records the value in SliderWrites. That value is written either when the drag ends (settle)
 * or by the LaunchedEffect after the value has sat unchanged for SLIDER_SETTLE_MILLIS. Appearance
 * edits pass through withAppearance so that they land in the selected system's override when one
 * exists.
 */
package com.obranix.ogerfiles.feature.games

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.core.emulation.ControlTints
import com.obranix.ogerfiles.core.emulation.ControllerKeys
import com.obranix.ogerfiles.core.emulation.EmulatorSystem
import com.obranix.ogerfiles.core.emulation.JoypadButton
import com.obranix.ogerfiles.core.emulation.PadSystem
import com.obranix.ogerfiles.core.emulation.PadThemes
import com.obranix.ogerfiles.core.emulation.PressedHighlight
import com.obranix.ogerfiles.core.emulation.SliderWrites
import com.obranix.ogerfiles.core.emulation.TurboGate
import com.obranix.ogerfiles.ui.LocalAppContainer
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Touch-control and controller settings. Appearance values edit the globals, or the chosen
 * system's override once "Use settings for this system" is on; tints, bindings and the resets
 * apply to the chosen system. Every change is saved to ControlPreferences; slider drags are saved
 * once they settle.
 */
@Composable
fun ControlSettingsScreen(modifier: Modifier = Modifier) {
    // Read from the LocalAppContainer composition local, so a container must be provided above
    // this screen.
    val preferences = LocalAppContainer.current.controlPreferences
    // Null until the flow emits for the first time; until then the screen shows only a spinner.
    val stored by preferences.settings.collectAsStateWithLifecycle(initialValue = null)
    // Edits show at once; the stored value only seeds the screen.
    var edited by remember { mutableStateOf<ControlSettings?>(null) }
    val scope = rememberCoroutineScope()
    // Kept across recompositions; it holds the slider value that is still waiting to be written.
    val sliderWrites = remember { SliderWrites() }
    // Survives recreation and defaults to SNES. Changing it only changes which system's values are
    // shown; nothing is saved.
    var system by rememberSaveable { mutableStateOf(PadSystem.SNES) }
    var confirmResetSystem by rememberSaveable { mutableStateOf(false) }
    var confirmResetController by rememberSaveable { mutableStateOf(false) }
    var confirmResetAll by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open binding dialog closes on recreation.
    var binding by remember { mutableStateOf<JoypadButton?>(null) }

    // Each edit restarts this; a slider value left alone for the settle window is saved.
    LaunchedEffect(edited) {
        delay(SLIDER_SETTLE_MILLIS)
        // Only writes when due returns a value; a null result leaves preferences untouched.
        sliderWrites.due(SystemClock.uptimeMillis())?.let { preferences.saveControlSettings(it) }
    }

    // The return leaves the composable with only the spinner in place, so neither the dialogs
    // below nor any handler exist until settings are known.
    val settings = edited ?: stored ?: run {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // edited is set first, so the change shows on this frame while the write runs in the
    // coroutine.
    fun save(next: ControlSettings) {
        edited = next
        // The new value already holds any slider value still waiting to be saved.
        sliderWrites.finish()
        // Writes the whole settings object, not just the changed field.
        scope.launch { preferences.saveControlSettings(next) }
    }

    // Does not write; the value waits in SliderWrites for settle or for the settle effect.
    fun slide(next: ControlSettings) {
        edited = next
        sliderWrites.onChange(SystemClock.uptimeMillis(), next)
    }

    // Runs when a drag ends. A null from finish means nothing is waiting, so nothing is written.
    fun settle() {
        sliderWrites.finish()?.let { scope.launch { preferences.saveControlSettings(it) } }
    }

    // An override exists when the system's wire id is a key in systemOverrides.
    val overridden = system.wire in settings.systemOverrides
    // Without an override this is the globals themselves.
    val appearance = settings.resolved(system)

    // When no override exists, next becomes the whole settings, so every non-appearance field in
    // it comes from appearance.
    fun withAppearance(next: ControlSettings): ControlSettings =
        if (overridden) settings.withOverride(system, next) else next

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.controls_settings),
            style = MaterialTheme.typography.titleMedium,
        )
        ChipRow {
            // Falls back to the enum name when EmulatorSystem.fromWire knows no system for that
            // wire id.
            PadSystem.entries.forEach { option ->
                FilterChip(
                    selected = option == system,
                    onClick = { system = option },
                    label = { Text(EmulatorSystem.fromWire(option.wire)?.displayName ?: option.name) },
                    modifier = Modifier.testTag("controls-system-${option.wire}"),
                )
            }
        }
        // Turning it on seeds the override with the current resolved appearance, so the system
        // starts out looking the same as before. Turning it off drops the override.
        SwitchRow(
            label = stringResource(R.string.controls_override),
            checked = overridden,
            onCheckedChange = { on ->
                save(if (on) settings.withOverride(system, appearance) else settings.withoutOverride(system))
            },
        )

        // The range keeps the pad at least 15% opaque; percent shows 0.15 as "15%".
        SliderRow(
            label = stringResource(R.string.controls_opacity),
            valueText = percent(appearance.opacity),
            value = appearance.opacity,
            valueRange = 0.15f..1f,
            onValueChange = { slide(withAppearance(appearance.copy(opacity = it))) },
            onValueChangeFinished = ::settle,
        )
        // Shown as "60%" to "160%".
        SliderRow(
            label = stringResource(R.string.controls_size),
            valueText = percent(appearance.scale),
            value = appearance.scale,
            valueRange = 0.6f..1.6f,
            onValueChange = { slide(withAppearance(appearance.copy(scale = it))) },
            onValueChangeFinished = ::settle,
        )

        Text(stringResource(R.string.controls_theme))
        ChipRow {
            // Chips are compared with the id of the theme that byId resolves, not the raw stored
            // id, so the marked chip is the theme actually in use.
            val selectedTheme = PadThemes.byId(appearance.themeId).id
            PadThemes.all.forEach { theme ->
                FilterChip(
                    selected = theme.id == selectedTheme,
                    onClick = { save(withAppearance(appearance.copy(themeId = theme.id))) },
                    label = { Text(theme.name) },
                )
            }
        }
        SwitchRow(
            label = stringResource(R.string.controls_labels),
            checked = appearance.showLabels,
            onCheckedChange = { save(withAppearance(appearance.copy(showLabels = it))) },
        )

        Text(stringResource(R.string.controls_highlight))
        ChipRow {
            // Resolved the same way, through fromId, before comparing.
            val selectedHighlight = PressedHighlight.fromId(appearance.pressedHighlight)
            PressedHighlight.entries.forEach { highlight ->
                FilterChip(
                    selected = highlight == selectedHighlight,
                    onClick = { save(withAppearance(appearance.copy(pressedHighlight = highlight.id))) },
                    label = { Text(stringResource(highlightLabel(highlight))) },
                )
            }
        }
        // steps counts the stops between the two ends, so MAX_HZ - MIN_HZ - 1 gives one stop per
        // whole hertz; for instance, a range from 1 to 5 would get 3 steps. roundToInt then turns
        // the dragged float into that whole number.
        SliderRow(
            label = stringResource(R.string.controls_turbo_rate),
            valueText = "${appearance.turboHz} Hz",
            value = appearance.turboHz.toFloat(),
            valueRange = TurboGate.MIN_HZ.toFloat()..TurboGate.MAX_HZ.toFloat(),
            steps = TurboGate.MAX_HZ - TurboGate.MIN_HZ - 1,
            onValueChange = { slide(withAppearance(appearance.copy(turboHz = it.roundToInt()))) },
            onValueChangeFinished = ::settle,
        )
        SwitchRow(
            label = stringResource(R.string.controls_haptics),
            checked = appearance.hapticsEnabled,
            onCheckedChange = { save(withAppearance(appearance.copy(hapticsEnabled = it))) },
        )
        // Greyed out while haptics are off, but the stored strength is kept.
        SliderRow(
            label = stringResource(R.string.controls_haptic_strength),
            valueText = percent(appearance.hapticStrength),
            value = appearance.hapticStrength,
            valueRange = 0f..1f,
            enabled = appearance.hapticsEnabled,
            onValueChange = { slide(withAppearance(appearance.copy(hapticStrength = it))) },
            onValueChangeFinished = ::settle,
        )
        // This is a top-level field, not part of appearance, so it goes straight to save without
        // withAppearance.
        SwitchRow(
            label = stringResource(R.string.controls_show_with_controller),
            checked = settings.showTouchWithController,
            onCheckedChange = { save(settings.copy(showTouchWithController = it)) },
        )
        // The layout itself is edited over a running game; this asks for the editor there.
        OutlinedButton(
            onClick = { save(settings.copy(pendingEdit = true)) },
            modifier = Modifier.fillMaxWidth(),
            content = editLayoutButtonText,
        )

        // Tints, bindings and the resets below always apply to the selected system, whether or not
        // it has an override.
        Text(stringResource(R.string.controls_tint), style = MaterialTheme.typography.titleSmall)
        // A system with no tints gets an empty map, so no swatch chip shows as selected.
        val tints = settings.controlTints[system.wire].orEmpty()
        ControlTints.targets(system).forEach { target ->
            Text(target)
            ChipRow {
                // Each swatch is a name and color pair. A chip shows as selected when the stored
                // tint for the target equals its color.
                ControlTints.swatches.forEach { (name, color) ->
                    FilterChip(
                        selected = tints[target] == color,
                        onClick = { save(settings.withTint(system, target, color)) },
                        label = { Text(name) },
                    )
                }
            }
        }

        Text(stringResource(R.string.controls_controller), style = MaterialTheme.typography.titleSmall)
        // The controller map belongs to the selected system.
        val controllerMap = settings.controllerMap(system)
        // One row per button, in bit order. Tapping a row opens the binding dialog for that
        // button.
        JoypadButton.entries.forEach { button ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { binding = button }
                    .padding(vertical = 8.dp)
                    .testTag("controls-binding-${button.name}"),
            ) {
                Text(button.name, modifier = Modifier.weight(1f))
                // Shows the bound key's name, or the unbound text when keyFor returns null.
                Text(
                    controllerMap.keyFor(button)?.let(ControllerKeys::name)
                        ?: stringResource(R.string.controls_unbound),
                )
            }
        }

        // These three buttons only raise a confirmation flag; the reset itself happens in the
        // matching dialog's confirm action.
        OutlinedButton(
            onClick = { confirmResetSystem = true },
            modifier = Modifier.fillMaxWidth(),
            content = resetSystemButtonText,
        )
        OutlinedButton(
            onClick = { confirmResetController = true },
            modifier = Modifier.fillMaxWidth(),
            content = resetControllerButtonText,
        )
        OutlinedButton(
            onClick = { confirmResetAll = true },
            modifier = Modifier.fillMaxWidth(),
            content = resetAllButtonText,
        )
    }

    // The dialog has an empty confirmButton, so a binding is made only by pressing a key; Cancel
    // or dismissing closes it unchanged.
    binding?.let { button ->
        val focus = remember { FocusRequester() }
        AlertDialog(
            onDismissRequest = { binding = null },
            title = { Text("${stringResource(R.string.controls_binding)}: ${button.name}") },
            text = {
                // Takes the next known controller key; any other key, such as Back, passes on.
                Text(
                    text = stringResource(R.string.controls_press_button),
                    modifier = Modifier
                        .focusRequester(focus)
                        .focusable()
                        .onKeyEvent { event ->
                            val keyCode = event.nativeKeyEvent.keyCode
                            // Only KeyDown is taken. The matching KeyUp and any unknown key return
                            // false and go on to other handlers.
                            if (event.type == KeyEventType.KeyDown && ControllerKeys.known(keyCode)) {
                                // Saves the binding and closes the dialog on the same key press.
                                save(settings.withControllerBinding(system, button, keyCode))
                                binding = null
                                true
                            } else {
                                false
                            }
                        },
                )
                LaunchedEffect(Unit) { focus.requestFocus() }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { binding = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }

    // withoutSystem clears the selected system's own settings.
    if (confirmResetSystem) {
        AlertDialog(
            onDismissRequest = { confirmResetSystem = false },
            title = resetSystemDialogTitle,
            text = { Text(stringResource(R.string.controls_reset_system_message)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmResetSystem = false
                        save(settings.withoutSystem(system))
                    },
                    content = resetSystemConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmResetSystem = false }, content = resetSystemCancelButtonText)
            },
        )
    }
    // withoutControllerMap clears only the key bindings of the selected system.
    if (confirmResetController) {
        AlertDialog(
            onDismissRequest = { confirmResetController = false },
            title = resetControllerDialogTitle,
            text = resetControllerDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmResetController = false
                        save(settings.withoutControllerMap(system))
                    },
                    content = resetControllerConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmResetController = false }, content = resetControllerCancelButtonText)
            },
        )
    }
    // A default ControlSettings() replaces everything, including every system's overrides, tints,
    // bindings and showTouchWithController.
    if (confirmResetAll) {
        AlertDialog(
            onDismissRequest = { confirmResetAll = false },
            title = resetAllDialogTitle,
            text = resetAllDialogText,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmResetAll = false
                        save(ControlSettings())
                    },
                    content = resetAllConfirmButtonText,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmResetAll = false }, content = resetAllCancelButtonText)
            },
        )
    }
}

/** Matches the SliderWrites default, so a settled value is due when this wakes. */
private const val SLIDER_SETTLE_MILLIS = 300L

/**
 * Scrolls sideways, so a long set of chips overflows instead of wrapping.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** The whole row toggles, so tapping the label flips the switch. */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The Switch gets a null handler, so it only displays the state. Each tap is handled once, by
    // the row's toggleable, which also reports the role as a switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onCheckedChange, role = Role.Switch)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * The test tag is built from the label, which is a localized string, so the tag changes with the
 * locale.
 */
@Composable
private fun SliderRow(
    label: String,
    valueText: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    steps: Int = 0,
    enabled: Boolean = true,
) {
    Column {
        Row {
            Text(label, modifier = Modifier.weight(1f))
            Text(valueText)
        }
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = valueRange,
            steps = steps,
            enabled = enabled,
            onValueChangeFinished = onValueChangeFinished,
            modifier = Modifier.testTag("controls-slider-$label"),
        )
    }
}

/**
 * Rounds rather than truncates; for example, 0.15f times 100 is just over 15 and gives "15%".
 */
private fun percent(value: Float): String = "${(value * 100).roundToInt()}%"

/**
 * The when is exhaustive over PressedHighlight, so a new entry must be given a label here before
 * this compiles.
 */
private fun highlightLabel(highlight: PressedHighlight): Int =
    when (highlight) {
        PressedHighlight.NONE -> R.string.controls_highlight_none
        PressedHighlight.OUTLINE -> R.string.controls_highlight_outline
        PressedHighlight.FILL -> R.string.controls_highlight_fill
    }
