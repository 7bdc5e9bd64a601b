package com.obranix.ogerfiles.core.emulation

/**
 * Per-system controller rendering metadata: which buttons the touch pad paints
 * and where. Face x,y are fractions (0..1) of the face-button area.
 */
data class ControllerLayout(
    val faces: List<Face>,
    val leftShoulders: List<Shoulder>,
    val rightShoulders: List<Shoulder>,
    /** N64: draw an analog stick. */
    val analogStick: Boolean = false,
    /** N64: draw the four C buttons. */
    val cButtons: Boolean = false,
    /** false = hide the SELECT chip (N64 has no select). */
    val hasSelect: Boolean = true,
) {
    /**
     * x and y are fractions of the face area: (0.50, 0.18) is centred horizontally and near the
     * top. label is only the drawn text; button is what a press reports, so they may differ, as on
     * N64 where "A" sends B. If two faces share a button, faceLayout keeps only the last.
     */
    data class Face(val button: JoypadButton, val label: String, val x: Float, val y: Float)
    /**
     * Shoulder has no coordinates; within leftShoulders or rightShoulders, list order is the only
     * ordering it carries, e.g. L2 before L1 on PlayStation.
     */
    data class Shoulder(val button: JoypadButton, val label: String)

    /** Face buttons as a `button to (x,y)` map. */
    val faceLayout: Map<JoypadButton, Pair<Float, Float>>
        get() = faces.associate { it.button to (it.x to it.y) }

    /**
     * Companion vals initialise in declaration order. psx reads snes.faces by index (0=X, 1=A,
     * 2=B, 3=Y) and gba reads gameBoy.faces, so snes and gameBoy must stay declared first and keep
     * their face order, or psx labels land on the wrong spots.
     */
    companion object {
        /** SNES: X/A/B/Y diamond + L / R. */
        val snes: ControllerLayout = ControllerLayout(
            faces = listOf(
                Face(JoypadButton.X, "X", 0.50f, 0.18f),
                Face(JoypadButton.A, "A", 0.82f, 0.50f),
                Face(JoypadButton.B, "B", 0.50f, 0.82f),
                Face(JoypadButton.Y, "Y", 0.18f, 0.50f),
            ),
            leftShoulders = listOf(Shoulder(JoypadButton.L, "L")),
            rightShoulders = listOf(Shoulder(JoypadButton.R, "R")),
        )

        /** NES: two face buttons (B left, A right) and no shoulders. */
        val nes: ControllerLayout = ControllerLayout(
            // B sits lower than A.
            faces = listOf(
                Face(JoypadButton.B, "B", 0.27f, 0.62f),
                Face(JoypadButton.A, "A", 0.73f, 0.38f),
            ),
            leftShoulders = emptyList(),
            rightShoulders = emptyList(),
        )

        /** PlayStation: △ ○ ✕ □ in the face diamond + L2/L1 and R2/R1 shoulders.
         *  Maps onto the same ids as SNES: △=X ○=A ✕=B □=Y. */
        val psx: ControllerLayout = ControllerLayout(
            faces = listOf(
                Face(JoypadButton.X, "△", snes.faces[0].x, snes.faces[0].y),
                Face(JoypadButton.A, "○", snes.faces[1].x, snes.faces[1].y),
                Face(JoypadButton.B, "✕", snes.faces[2].x, snes.faces[2].y),
                Face(JoypadButton.Y, "□", snes.faces[3].x, snes.faces[3].y),
            ),
            leftShoulders = listOf(
                Shoulder(JoypadButton.L2, "L2"),
                Shoulder(JoypadButton.L, "L1"),
            ),
            rightShoulders = listOf(
                Shoulder(JoypadButton.R2, "R2"),
                Shoulder(JoypadButton.R, "R1"),
            ),
        )

        /** N64: the "A" label drives B and the "B" label drives Y; Z on L2.
         *  Adds the analog stick and C buttons, and has no select. */
        val n64: ControllerLayout = ControllerLayout(
            faces = listOf(
                Face(JoypadButton.B, "A", 0.68f, 0.66f),
                Face(JoypadButton.Y, "B", 0.30f, 0.38f),
            ),
            leftShoulders = listOf(
                Shoulder(JoypadButton.L2, "Z"),
                Shoulder(JoypadButton.L, "L"),
            ),
            rightShoulders = listOf(Shoulder(JoypadButton.R, "R")),
            analogStick = true,
            cButtons = true,
            hasSelect = false,
        )

        /** GB / GBC: B and A on a diagonal, no shoulders. */
        val gameBoy: ControllerLayout = ControllerLayout(
            faces = listOf(
                Face(JoypadButton.B, "B", 0.27f, 0.62f),
                Face(JoypadButton.A, "A", 0.73f, 0.38f),
            ),
            leftShoulders = emptyList(),
            rightShoulders = emptyList(),
        )

        /** GBA: GB's face buttons plus the L / R shoulders. */
        val gba: ControllerLayout = ControllerLayout(
            faces = gameBoy.faces,
            leftShoulders = listOf(Shoulder(JoypadButton.L, "L")),
            rightShoulders = listOf(Shoulder(JoypadButton.R, "R")),
        )

        /**
         * Layout for a library system id. Unknown or null ids fall back to the
         * SNES pad rather than rendering no buttons.
         */
        fun forSystem(system: String?): ControllerLayout = when (system?.trim()?.lowercase()) {
            "psx", "ps1" -> psx
            "nes" -> nes
            "snes" -> snes
            "n64" -> n64
            "gb" -> gameBoy
            "gbc" -> gameBoy
            "gba" -> gba
            else -> snes
        }
    }
}
