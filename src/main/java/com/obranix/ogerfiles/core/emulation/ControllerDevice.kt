package com.obranix.ogerfiles.core.emulation

/**
 * Per-connected-controller input state in one coherent snapshot. Each controller accumulates its own
 * contributions (analog recomputed wholesale, keys incremental off its own bindings).
 */
class ControllerDevice {
    /** Keys this controller currently presses (full libretro-bit mask, incl. start/select). */
    var keyMask = 0
    /** This controller's hat / trigger-as-button contributions. */
    var hatMask = 0
    /**
     * Rebuilt on every applyAxes call and holds only the L2 and R2 bits.
     */
    var triggerMask = 0
    /** Analog-stick-as-d-pad mask. */
    var stickMask = 0
    /** This controller's analog axes (-32767..32767); 0 inside the deadzone. */
    var leftX = 0
    var leftY = 0
    var rightX = 0
    var rightY = 0

    /** The combined full-bit mask a libretro JOYPAD port expects. */
    fun mask(): Int = keyMask or hatMask or triggerMask or stickMask

    /** Zero the analog-derived state so a stale stick/trigger can't persist. */
    fun zeroAnalog() {
        // keyMask is left alone, so digital buttons held at this moment stay pressed.
        hatMask = 0
        triggerMask = 0
        stickMask = 0
        leftX = 0
        leftY = 0
        rightX = 0
        rightY = 0
    }

    /** Apply a press/release of native [keyCode] to this controller's key state, via the binding [map]. */
    fun applyKey(keyCode: Int, down: Boolean, map: ControllerMap) {
        // Key codes with no binding are ignored and leave the mask unchanged.
        val button = map.buttonFor(keyCode) ?: return
        val bit = button.mask
        keyMask = if (down) keyMask or bit else keyMask and bit.inv()
    }

    /**
     * Recompute this controller's analog-derived contributions from unit-range axes: the hat and each
     * trigger as button bits, and both sticks' four axes as this controller's analog values.
     * [stickAsDpad] also snaps the LEFT stick into the d-pad mask.
     */
    fun applyAxes(
        hatX: Float,
        hatY: Float,
        leftX: Float,
        leftY: Float,
        rightX: Float,
        rightY: Float,
        leftTrigger: Float,
        rightTrigger: Float,
        stickAsDpad: Boolean = false,
    ) {
        hatMask = ControllerAxes.hatMask(hatX, hatY)
        // With stickAsDpad off, earlier stick bits are cleared; the analog values below are set
        // either way.
        stickMask = if (stickAsDpad) ControllerAxes.stickDpadMask(leftX, leftY) else 0
        this.leftX = ControllerAxes.stick(leftX)
        this.leftY = ControllerAxes.stick(leftY)
        this.rightX = ControllerAxes.stick(rightX)
        this.rightY = ControllerAxes.stick(rightY)
        // Reset before OR-ing so a released trigger drops its bit; a throw of exactly 0.30 counts
        // as down. A bound L2/R2 key sets the same bit through keyMask.
        triggerMask = 0
        if (ControllerAxes.triggerDown(leftTrigger)) triggerMask = triggerMask or JoypadButton.L2.mask
        if (ControllerAxes.triggerDown(rightTrigger)) triggerMask = triggerMask or JoypadButton.R2.mask
    }
}
