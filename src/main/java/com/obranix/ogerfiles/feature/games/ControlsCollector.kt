/*
 * Pushes each emitted control-settings value into the emulation activity, then rebuilds the
 * physical pad mapping for the system named in the launch intent.
 */
package com.obranix.ogerfiles.feature.games

import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.core.emulation.PadSystem

import kotlinx.coroutines.flow.FlowCollector

internal class ControlsCollector(private val activity: NativeEmulationActivity) : FlowCollector<ControlSettings> {
    override suspend fun emit(value: ControlSettings) {
        val touch = activity.touchControls
        // With no touch controls, the value is only stored in latestControls.
        if (touch == null) activity.latestControls = value else activity.bindControls(touch, value)
        val system = PadSystem.fromWire(activity.intent.getStringExtra("system"))
        activity.physicalPad.map = activity.latestControls.controllerMap(system)
        // The analog stick doubles as a d-pad on every system except N64.
        activity.physicalPad.stickAsDpad = system != PadSystem.N64
        activity.applyTouchVisibility()
    }
}
