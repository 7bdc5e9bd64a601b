/*
 * Turns a console system and a pixel safe rectangle into a filled ResolvedPad. Default frames are
 * built in units of the safe area's shorter side, and overrides replace only matching ids; frames
 * are then scaled and clamped, and a utility row is appended. Each frame is converted to pixels
 * and sorted into a fixed slot, a face-button entry or a masked pad button. The helpers run in a
 * fixed order because later ones read frames added earlier, and each resolve call builds a new
 * ResolvedPad.
 */
package com.obranix.ogerfiles.core.emulation

import kotlin.math.max
import kotlin.math.min

// Pure layout math for the virtual pad. Frame coordinates are in units of the
// safe area's shorter side.
object PadLayouts {

    /**
     * Sizes are fractions of the unit. The radii are fractions of the cluster side, so
     * DIAMOND_RADIUS on a 0.42 cluster gives a circle 0.1092 units across.
     */
    const val MARGIN = 0.030f
    const val CLUSTER = 0.420f
    const val DIAMOND_RADIUS = 0.130f
    const val PAIR_RADIUS = 0.170f
    const val DIAMOND_CENTER = 0.150f

    /**
     * The 0.5-pixel tolerance counts a square or nearly square area as landscape: 1000x1000.4 is
     * landscape, while 1000x1001 is portrait.
     */
    fun orientationOf(safeWidth: Float, safeHeight: Float): PadOrientation =
        if (safeWidth + 0.5f >= safeHeight) PadOrientation.LANDSCAPE else PadOrientation.PORTRAIT

    fun resolve(
        system: PadSystem,
        safe: PadRect,
        overrides: List<UnitFrame> = emptyList(),
        scale: Float = 1f,
    ): ResolvedPad {
        val out = ResolvedPad()
        out.system = system
        out.safe = safe
        val sw = safe.width
        val sh = safe.height
        // Areas under 8 pixels on either side return with only system and safe set, so orientation
        // and every slot keep the values ResolvedPad starts with.
        if (sw < 8f || sh < 8f) return out
        val unit = min(sw, sh)
        val orientation = orientationOf(sw, sh)
        out.orientation = orientation

        // The shorter of safeW and safeH is always 1; for example, 2000x1000 px gives 2.0 by 1.0.
        val safeW = sw / unit
        val safeH = sh / unit

        // The map keeps the default insertion order, which later sets the order of faces and pads.
        // Override ids that have no default frame are dropped, and ui- ids are skipped because the
        // utility row is rebuilt after this step.
        val byId = LinkedHashMap<String, UnitFrame>()
        for (f in defaultFrames(system, sw, sh)) byId[f.id] = f
        for (o in overrides) {
            if (o.id.startsWith("ui-")) continue
            // An override with zero or negative size is ignored, so the default frame stays.
            if (o.w <= 0f || o.h <= 0f) continue
            if (byId.containsKey(o.id)) byId[o.id] = o
        }

        val s = scale.coerceIn(0.6f, 1.6f)
        val frames = ArrayList<UnitFrame>(byId.size + 3)
        for (frame in byId.values) {
            var f = frame
            // The face cluster keeps its size, but its face circles scale about their own centers;
            // at 1.6 a 0.1092-wide circle becomes about 0.175.
            if (s != 1f && f.id != "face-cluster") f = scaleFrame(f, s)
            // Clamping after scaling pulls enlarged frames back inside the safe area.
            frames.add(clamp(f, safeW, safeH))
        }
        // The utility row is added after clamping, so it is neither scaled nor clamped, and it is
        // placed from the clamped shoulder and menu frames.
        addUtility(frames, safeW, shoulderRows(system), portrait = orientation == PadOrientation.PORTRAIT)

        fill(out, system, safe, unit, frames)
        // This must follow fill, because link searches the faces that fill wrote.
        wireCombos(out, system)
        return out
    }

    fun defaultFrames(system: PadSystem, safeWidth: Float, safeHeight: Float): List<UnitFrame> {
        // The max(1, ...) keeps the division defined for empty sizes; unlike resolve, this
        // function has no minimum-size check.
        val unit = max(1f, min(safeWidth, safeHeight))
        val safeW = safeWidth / unit
        val safeH = safeHeight / unit
        val orientation = orientationOf(safeWidth, safeHeight)
        val frames = ArrayList<UnitFrame>(16)
        // In portrait the clusters sit at the bottom margin; for example, 1.0 x 2.0 units gives
        // lowerY = 2.0 - 0.03 - 0.42 = 1.55.
        val lowerY = if (orientation == PadOrientation.LANDSCAPE) {
            (safeH - CLUSTER) * 0.5f
        } else {
            safeH - MARGIN - CLUSTER
        }
        // The face cluster is right-aligned, so safeW 2.0 gives faceX 1.55.
        val faceX = safeW - MARGIN - CLUSTER
        val leftId = if (system == PadSystem.N64) "stick" else "dpad"
        frames.add(UnitFrame(leftId, MARGIN, lowerY, CLUSTER, CLUSTER))
        frames.add(UnitFrame("face-cluster", faceX, lowerY, CLUSTER, CLUSTER))
        addFaces(frames, system, faceX, lowerY, CLUSTER)
        addMenus(frames, system, safeW, safeH, lowerY, orientation == PadOrientation.LANDSCAPE)
        if (system == PadSystem.N64) addCCluster(frames, faceX, lowerY, safeW)
        // Shoulders come last because portraitShoulderTop reads the menu and C-cluster frames
        // already in the list.
        addShoulders(frames, system, safeW, orientation == PadOrientation.LANDSCAPE)
        return frames
    }

    private fun addFaces(frames: MutableList<UnitFrame>, system: PadSystem, x: Float, y: Float, size: Float) {
        when (system) {
            PadSystem.SNES, PadSystem.PS1 -> {
                // The fractions are circle centers inside the cluster square, forming a diamond: X
                // at the top, A right, B bottom, Y left.
                frames.add(circle(x, y, size, "face-x", 0.50f, 0.15f, DIAMOND_RADIUS))
                frames.add(circle(x, y, size, "face-a", 0.85f, 0.50f, DIAMOND_RADIUS))
                frames.add(circle(x, y, size, "face-b", 0.50f, 0.85f, DIAMOND_RADIUS))
                frames.add(circle(x, y, size, "face-y", 0.15f, 0.50f, DIAMOND_RADIUS))
            }
            PadSystem.N64 -> {
                // N64 uses a diagonal pair, with Y upper-left and B lower-right.
                frames.add(circle(x, y, size, "face-y", 0.22f, 0.24f, PAIR_RADIUS))
                frames.add(circle(x, y, size, "face-b", 0.78f, 0.76f, PAIR_RADIUS))
            }
            PadSystem.NES, PadSystem.GB, PadSystem.GBC, PadSystem.GBA -> {
                // B sits lower-left and A upper-right.
                frames.add(circle(x, y, size, "face-b", 0.20f, 0.78f, PAIR_RADIUS))
                frames.add(circle(x, y, size, "face-a", 0.80f, 0.22f, PAIR_RADIUS))
            }
        }
    }

    private fun addShoulders(frames: MutableList<UnitFrame>, system: PadSystem, safeW: Float, landscape: Boolean) {
        val w = 0.240f
        val h = 0.075f
        val gap = 0.012f
        val right = safeW - MARGIN - w
        // Rows are read against the real menu/cluster frames (not a fixed margin)
        // so a stacked-rows preset's lowest shoulder never overlaps them.
        val top = if (landscape) MARGIN else portraitShoulderTop(frames, shoulderRows(system))
        when (system) {
            PadSystem.SNES, PadSystem.GBA -> {
                frames.add(UnitFrame("shoulder-l", MARGIN, top, w, h))
                frames.add(UnitFrame("shoulder-r", right, top, w, h))
            }
            PadSystem.PS1 -> {
                // PS1 stacks L2 above L on the left and R2 above R on the right, one h + gap
                // apart.
                frames.add(UnitFrame("shoulder-l2", MARGIN, top, w, h))
                frames.add(UnitFrame("shoulder-l", MARGIN, top + h + gap, w, h))
                frames.add(UnitFrame("shoulder-r2", right, top, w, h))
                frames.add(UnitFrame("shoulder-r", right, top + h + gap, w, h))
            }
            PadSystem.N64 -> {
                // N64 stacks Z above L on the left, and R stands alone on the right.
                frames.add(UnitFrame("shoulder-z", MARGIN, top, w, h))
                frames.add(UnitFrame("shoulder-l", MARGIN, top + h + gap, w, h))
                frames.add(UnitFrame("shoulder-r", right, top, w, h))
            }
            PadSystem.NES, PadSystem.GB, PadSystem.GBC -> Unit
        }
    }

    // In portrait the shoulder rows are stacked just above the topmost menu
    // button or C-cluster; without either they stay at MARGIN.
    private fun portraitShoulderTop(frames: List<UnitFrame>, rows: Int): Float {
        if (rows <= 0) return MARGIN
        val rowGap = 0.012f
        // Two rows occupy 2 * 0.075 + 0.012 = 0.162 units.
        val occupied = rows * 0.075f + (rows - 1) * rowGap
        var menuTop = Float.POSITIVE_INFINITY
        for (f in frames) {
            if (f.id.startsWith("menu-") || f.id == "c-cluster") menuTop = min(menuTop, f.y)
        }
        if (menuTop == Float.POSITIVE_INFINITY) return MARGIN
        // With menus at y 1.472 and two rows, this gives 1.472 - 0.016 - 0.162 = 1.294; short
        // areas are floored at 0.
        return (menuTop - 0.016f - occupied).coerceAtLeast(0f)
    }

    private fun addMenus(frames: MutableList<UnitFrame>, system: PadSystem, safeW: Float, safeH: Float, lowerY: Float, landscape: Boolean) {
        val w = 0.160f
        val h = 0.062f
        // Landscape puts the menus at the bottom margin; portrait puts them just above the
        // clusters, at 1.55 - 0.016 - 0.062 = 1.472 in the 1.0 x 2.0 example.
        val y = if (landscape) safeH - MARGIN - h else lowerY - 0.016f - h
        // N64 has only Start; every other system gets a Select/Start pair.
        val single = system == PadSystem.N64
        if (single && !landscape) {
            frames.add(UnitFrame("menu-start", MARGIN, y, w, h))
        } else if (single) {
            // In landscape, N64 Start is centered; in portrait it is left-aligned at the margin.
            frames.add(UnitFrame("menu-start", (safeW - w) * 0.5f, y, w, h))
        } else {
            // Center the Select/Start pair horizontally.
            val total = 2 * w + 0.020f
            // With safeW 2.0, total is 0.34, so Select starts at 0.83 and Start at 1.01.
            val pairX = (safeW - total) * 0.5f
            frames.add(UnitFrame("menu-select", pairX, y, w, h))
            frames.add(UnitFrame("menu-start", pairX + w + 0.020f, y, w, h))
        }
    }

    private fun addCCluster(frames: MutableList<UnitFrame>, faceX: Float, faceY: Float, safeW: Float) {
        val size = 0.340f
        // The C-cluster first tries a spot left of the face cluster. If that would start left of
        // 0.47 units, it moves above and right of faceX instead; for example, portrait faceX 0.55
        // gives x 0.59 and y 1.19.
        var x = faceX - 0.020f - size
        var y = faceY + 0.03999999f
        if (x < 0.470f) {
            x = faceX + 0.03999999f
            y = faceY - 0.020f - size
        }
        // The cluster is pulled back inside the right edge and the top edge.
        if (x + size > safeW) x = safeW - size
        if (y < 0f) y = 0f
        frames.add(UnitFrame("c-cluster", x, y, size, size))
    }

    /**
     * Rows stacked per side, matching addShoulders; the count sets the portrait shoulder top and
     * the landscape utility row height.
     */
    private fun shoulderRows(system: PadSystem): Int = when (system) {
        PadSystem.PS1, PadSystem.N64 -> 2
        PadSystem.SNES, PadSystem.GBA -> 1
        PadSystem.NES, PadSystem.GB, PadSystem.GBC -> 0
    }

    // Hold/turbo/reset utility row. Landscape centers it below the shoulder rows;
    // portrait seats it between the shoulder groups, or above the shoulders or
    // menu buttons when there is no room.
    private fun addUtility(frames: MutableList<UnitFrame>, safeW: Float, rows: Int, portrait: Boolean) {
        if (!portrait) {
            val h = 0.058f
            val gap = 0.012f
            val groupW = 0.150f * 3 + gap * 2
            // The height comes from the default shoulder size, not from the frames. With two rows
            // the row sits at 0.15 + 0.03 + 0.012 + 0.016 = 0.208, and the group is 0.474 wide.
            val rowY = if (rows == 0) MARGIN else rows * 0.075f + MARGIN + (rows - 1) * gap + 0.016f
            addUtilityRow(frames, (safeW - groupW) * 0.5f, rowY, 0.150f, h, gap)
            return
        }

        val shoulders = frames.filter { it.id.startsWith("shoulder-") }
        if (shoulders.isEmpty()) {
            // No shoulders: sit just above the menu cluster, else at the top.
            var menuTop = Float.POSITIVE_INFINITY
            for (f in frames) {
                if (f.id.startsWith("menu-") || f.id == "c-cluster") menuTop = min(menuTop, f.y)
            }
            val h = 0.058f
            // Falls back to MARGIN when there are no menus or C-cluster, then floors the result at
            // 0.
            val y = ((if (menuTop != Float.POSITIVE_INFINITY) menuTop else MARGIN) - 0.016f - h).coerceAtLeast(0f)
            addUtilityRow(frames, (safeW - (0.150f * 3 + 0.012f * 2)) * 0.5f, y, 0.150f, h, 0.012f)
            return
        }

        // Seat the row in the free horizontal gap between the left and right
        // shoulder groups, vertically centered on the lowest shoulder row.
        var lowestRowTop = Float.NEGATIVE_INFINITY
        var topShoulderY = Float.POSITIVE_INFINITY
        var rightMin = Float.POSITIVE_INFINITY
        var leftMaxEnd = Float.NEGATIVE_INFINITY
        var shH = 0.075f
        for (s in shoulders) {
            if (s.y > lowestRowTop) lowestRowTop = s.y
            if (s.y < topShoulderY) topShoulderY = s.y
            // A shoulder is on the left when its center is left of the middle. The left group
            // keeps its furthest right edge, and the right group keeps its smallest x.
            if (s.x + s.w * 0.5f < safeW * 0.5f) {
                if (s.x + s.w > leftMaxEnd) leftMaxEnd = s.x + s.w
            } else if (s.x < rightMin) {
                rightMin = s.x
            }
        }
        for (s in shoulders) {
            // shH is the tallest shoulder in the lowest row, within 0.001, and it never drops
            // below 0.075.
            if (s.y >= lowestRowTop - 0.001f && s.h > shH) shH = s.h
        }

        val gap = rightMin - leftMaxEnd
        // The row fits only with shoulders on both sides and at least 0.45 units free; the row
        // itself is 0.434 wide. At 1.0 wide the gap is 0.73 - 0.27 = 0.46, so x = 0.27 + 0.013 =
        // 0.283.
        if (leftMaxEnd > 0f && rightMin < safeW && gap >= 0.450f) {
            val btnH = 0.058f
            val btnGap = 0.010f
            val groupW = 0.138f * 3 + btnGap * 2
            val x = leftMaxEnd + (gap - groupW) * 0.5f
            // The row is centered on the shoulder height: (0.075 - 0.058) / 2 = 0.0085 below the
            // row top.
            val y = lowestRowTop + (shH - btnH) * 0.5f
            addUtilityRow(frames, x, y, 0.138f, btnH, btnGap)
        } else {
            // Otherwise: a single row centered just above the topmost shoulder.
            val btnH = 0.058f
            // The fallback row is 0.44 wide, centered, and sits 0.012 above the topmost shoulder,
            // floored at 0.
            addUtilityRow(frames, (safeW - (0.140f * 3 + 0.010f * 2)) * 0.5f, (topShoulderY - 0.012f - btnH).coerceAtLeast(0f), 0.140f, btnH, 0.010f)
        }
    }

    private fun addUtilityRow(frames: MutableList<UnitFrame>, x: Float, y: Float, btnW: Float, btnH: Float, gap: Float) {
        // fill maps these three ids to the hold, turbo and reset slots.
        frames.add(UnitFrame("ui-hold", x, y, btnW, btnH))
        frames.add(UnitFrame("ui-turbo", x + btnW + gap, y, btnW, btnH))
        frames.add(UnitFrame("ui-reset", x + (btnW + gap) * 2, y, btnW, btnH))
    }

    private fun fill(
        out: ResolvedPad,
        system: PadSystem,
        safe: PadRect,
        unit: Float,
        frames: List<UnitFrame>,
    ) {
        // A face frame skips the pad step through continue. Faces or pads beyond the capacity of
        // out.faces or out.pads are dropped without notice.
        for (frame in frames) {
            val px = toPixels(safe, unit, frame)
            when (frame.id) {
                "dpad" -> { out.dpad = px; out.hasDpad = true }
                "stick" -> { out.stick = px; out.hasStick = true }
                "face-cluster" -> out.faceCluster = px
                "c-cluster" -> { out.cCluster = px; out.hasC = true }
                "ui-hold" -> out.hold = px
                "ui-reset" -> out.reset = px
                "ui-turbo" -> out.turbo = px
            }
            val button = faceButton(frame.id)
            if (button != null) {
                if (out.faceCount < out.faces.size) {
                    val f = out.faces[out.faceCount++]
                    f.id = frame.id
                    f.button = button
                    f.cx = px.centerX
                    f.cy = px.centerY
                    // The radius is half the shorter pixel side.
                    f.r = min(px.width, px.height) * 0.5f
                    f.label = faceLabel(system, frame.id)
                }
                continue
            }
            val mask = padMask(frame.id)
            if (mask != 0 && out.padCount < out.pads.size) {
                val o = out.pads[out.padCount++]
                o.id = frame.id
                o.mask = mask
                o.label = padLabel(frame.id)
                o.rect = px
            }
        }
    }

    private fun wireCombos(out: ResolvedPad, system: PadSystem) {
        when (system) {
            PadSystem.SNES, PadSystem.PS1 -> {
                // The four diamond buttons are linked in a ring of neighbours.
                link(out, JoypadButton.X, JoypadButton.A)
                link(out, JoypadButton.A, JoypadButton.B)
                link(out, JoypadButton.B, JoypadButton.Y)
                link(out, JoypadButton.Y, JoypadButton.X)
            }
            PadSystem.N64 -> link(out, JoypadButton.Y, JoypadButton.B)
            PadSystem.NES, PadSystem.GB, PadSystem.GBC, PadSystem.GBA -> link(out, JoypadButton.B, JoypadButton.A)
        }
    }

    private fun link(out: ResolvedPad, from: JoypadButton, to: JoypadButton) {
        // Each index ends as the last matching face. If either button is missing, or the combo
        // arrays are full, no combo is added.
        var a = -1
        var b = -1
        for (i in 0 until out.faceCount) {
            if (out.faces[i].button == from) a = i
            if (out.faces[i].button == to) b = i
        }
        if (a < 0 || b < 0 || out.comboCount >= out.comboA.size) return
        out.comboA[out.comboCount] = a
        out.comboB[out.comboCount] = b
        out.comboCount++
    }

    private fun circle(x: Float, y: Float, size: Float, id: String, fx: Float, fy: Float, radius: Float): UnitFrame {
        // fx and fy place the center inside the square. For x 1.55, size 0.42, fx 0.5 and radius
        // 0.13, r is 0.0546 and the left edge is 1.7054.
        val r = radius * size
        return UnitFrame(id, x + fx * size - r, y + fy * size - r, r * 2, r * 2)
    }

    private fun scaleFrame(f: UnitFrame, mul: Float): UnitFrame {
        // Scaling keeps the frame's center fixed.
        val cx = f.x + f.w * 0.5f
        val cy = f.y + f.h * 0.5f
        val w = f.w * mul
        val h = f.h * mul
        return UnitFrame(f.id, cx - w * 0.5f, cy - h * 0.5f, w, h)
    }

    private fun clamp(f: UnitFrame, safeW: Float, safeH: Float): UnitFrame {
        // Sizes are held between 0.04 and the safe extent, and position keeps the whole frame
        // inside.
        val w = f.w.coerceIn(0.040f, safeW)
        val h = f.h.coerceIn(0.040f, safeH)
        val x = f.x.coerceIn(0f, max(0f, safeW - w))
        val y = f.y.coerceIn(0f, max(0f, safeH - h))
        return UnitFrame(f.id, x, y, w, h)
    }

    private fun toPixels(safe: PadRect, unit: Float, f: UnitFrame): PadRect {
        // For example, unit 1000, safe.left 40 and x 0.03 give a left edge of 70 px.
        val left = safe.left + f.x * unit
        val top = safe.top + f.y * unit
        return PadRect(left, top, left + f.w * unit, top + f.h * unit)
    }

    private fun faceButton(id: String): JoypadButton? = when (id) {
        "face-a" -> JoypadButton.A
        "face-b" -> JoypadButton.B
        "face-x" -> JoypadButton.X
        "face-y" -> JoypadButton.Y
        else -> null
    }

    private fun faceLabel(system: PadSystem, id: String): String {
        // PS1 uses shape symbols, while N64 labels face-b "A" and face-y "B".
        if (system == PadSystem.PS1) {
            return when (id) {
                "face-a" -> "○"
                "face-b" -> "✕"
                "face-x" -> "△"
                "face-y" -> "□"
                else -> ""
            }
        }
        if (system == PadSystem.N64) {
            return when (id) {
                "face-b" -> "A"
                "face-y" -> "B"
                else -> ""
            }
        }
        return when (id) {
            "face-a" -> "A"
            "face-b" -> "B"
            "face-x" -> "X"
            "face-y" -> "Y"
            else -> ""
        }
    }

    /**
     * shoulder-z shares L2's mask, so N64 Z reports as L2 while padLabel shows "Z".
     */
    private fun padMask(id: String): Int = when (id) {
        "menu-select" -> JoypadButton.SELECT.mask
        "menu-start" -> JoypadButton.START.mask
        "shoulder-l" -> JoypadButton.L.mask
        "shoulder-r" -> JoypadButton.R.mask
        "shoulder-l2" -> JoypadButton.L2.mask
        "shoulder-r2" -> JoypadButton.R2.mask
        "shoulder-z" -> JoypadButton.L2.mask
        else -> 0
    }

    private fun padLabel(id: String): String = when (id) {
        "menu-select" -> "SELECT"
        "menu-start" -> "START"
        "shoulder-l" -> "L"
        "shoulder-r" -> "R"
        "shoulder-l2" -> "L2"
        "shoulder-r2" -> "R2"
        "shoulder-z" -> "Z"
        else -> ""
    }
}
