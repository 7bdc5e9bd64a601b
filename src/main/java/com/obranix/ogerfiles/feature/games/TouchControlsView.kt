/*
 * Draws an on-screen gamepad and turns touch pointers into button masks and axis values for the
 * shared GamepadState. Insets and size changes call rebuild, which carves a safe rectangle, picks
 * orientation from its shape and resolves a ResolvedPad from the stored overrides and scale.
 * onDraw and onTouchEvent both read that layout. Touches go to UI chips, hold or turbo latching,
 * the pointer tracker, or, in edit mode, to dragging frames; the pressing paths end in publish,
 * which merges tracker, hold and turbo into the pad. Edit mode snapshots frames, writes them back
 * as overrides on each drag move and reports them through onLayoutCommitted.
 */
package com.obranix.ogerfiles.feature.games

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.obranix.ogerfiles.R
import com.obranix.ogerfiles.core.emulation.ButtonHold
import com.obranix.ogerfiles.core.emulation.ButtonTurbo
import com.obranix.ogerfiles.core.emulation.ControlSettings
import com.obranix.ogerfiles.core.emulation.GamepadState
import com.obranix.ogerfiles.core.emulation.HitResult
import com.obranix.ogerfiles.core.emulation.Insets4
import com.obranix.ogerfiles.core.emulation.JoypadButton
import com.obranix.ogerfiles.core.emulation.LayoutEdit
import com.obranix.ogerfiles.core.emulation.PadLayoutDocument
import com.obranix.ogerfiles.core.emulation.PadLayouts
import com.obranix.ogerfiles.core.emulation.PadOrientation
import com.obranix.ogerfiles.core.emulation.PadRect
import com.obranix.ogerfiles.core.emulation.PadSystem
import com.obranix.ogerfiles.core.emulation.PadTheme
import com.obranix.ogerfiles.core.emulation.PadThemes
import com.obranix.ogerfiles.core.emulation.PadUi
import com.obranix.ogerfiles.core.emulation.PressedHighlight
import com.obranix.ogerfiles.core.emulation.ResolvedPad
import com.obranix.ogerfiles.core.emulation.SafeArea
import com.obranix.ogerfiles.core.emulation.TouchInputTracker
import com.obranix.ogerfiles.core.emulation.TurboGate
import com.obranix.ogerfiles.core.emulation.UnitFrame

/**
 * The touch-control overlay: draws the pad and converts pointers to [GamepadState]
 * updates under the [SOURCE] source.
 *
 * On every layout change the view carves the [SafeArea], picks the orientation,
 * applies the user's layout overrides and resolves a [ResolvedPad].
 */
class TouchControlsView(context: Context, private val systemWire: String?, private val pad: GamepadState) : View(context) {

  /**
   * Parsed from the wire string given at construction; the same value keys default frames,
   * overrides and the tint lookup in applySettings.
   */
  private val system = PadSystem.fromWire(systemWire)
  /**
   * Bound to this view; its enabled flag and strength are copied in by applySettings and again
   * right before each pulse in publish.
   */
  private val haptics = PadHaptics(this)
  /**
   * Null until the view has a positive size; drawing, touch, commit and reset paths return early
   * while it is null, and beginEdit defers.
   */
  private var resolved: ResolvedPad? = null

  /** Per-system layout overrides known to THIS view — read by [beginEdit] and notified via [onLayoutCommitted]. */
  val layoutDocument = PadLayoutDocument()
  /**
   * Invoked with the system, orientation and current override list when a drag ends, edit mode
   * finishes or a reset is confirmed; skipped while no layout is resolved.
   */
  var onLayoutCommitted: ((PadSystem, PadOrientation, List<UnitFrame>) -> Unit)? = null

  /** Global size multiplier (0.6–1.6), user setting. Changing it re-resolves immediately — no restart. */
  var controlScale = 1f
    set(v) {
      // Clamped first, so a setting of 2.0 becomes 1.6; if the clamped value equals the current
      // one the rebuild is skipped.
      val c = v.coerceIn(0.6f, 1.6f)
      if (c == field) return
      field = c
      rebuild()
    }
  var opacity = 0.45f
    set(v) {
      // Clamped to 0.15–1 so the pad never fully vanishes; tint multiplies each colour's alpha by
      // this value.
      field = v.coerceIn(0.15f, 1f)
      invalidate()
    }
  var theme: PadTheme = PadThemes.defaultTheme
    set(v) {
      field = v
      invalidate()
    }
  var showLabels = true
    set(v) {
      field = v
      invalidate()
    }
  var pressedHighlight: PressedHighlight = PressedHighlight.FILL
    set(v) {
      field = v
      invalidate()
    }
  /**
   * Forwarded straight to the turbo state, whose rate TurboGate.phaseOn reads on every emulated
   * frame.
   */
  var turboHz: Int
    get() = turbo.hz
    set(v) {
      turbo.hz = v
    }
  /**
   * Per-control colour overrides for this system only, keyed by control id; colorFor checks them
   * before the theme's fills.
   */
  private var controlTints: Map<String, Int> = emptyMap()
  /**
   * Kept here as well as in haptics because publish copies both back into haptics before pulsing.
   */
  var hapticsEnabled: Boolean = true
  var hapticStrength: Float = 0.6f

  // --- pointer state ---
  private val tracker = TouchInputTracker()
  /**
   * Scratch result reused by every hit test, so its contents only hold until the next layout.hit
   * call.
   */
  private val hit = HitResult()
  private val hold = ButtonHold()
  private val turbo = ButtonTurbo()
  /**
   * Current turbo phase; only onEmulatedFrame changes it, and publish passes it to
   * TurboGate.apply.
   */
  private var turboPhaseOn = true
  /**
   * Pointer id that pressed while hold or turbo was armed; its moves are skipped and its lift only
   * clears this field, so the tracker never sees it. -1 means none.
   */
  private var modePointer = -1

  /** Which UI action the pointer in [uiPointer] went down on. */
  private var uiAction = 0

  /** Dragging state while editing: the slot id, grab point and a snapshot of the frame at grab time. */
  private var dragId: String? = null
  /**
   * True when the grab landed on a resize handle, which selects LayoutEdit.resize over
   * LayoutEdit.move.
   */
  private var dragResize = false
  /**
   * Grab position; every move takes its delta from here against dragOrigin rather than from the
   * previous move, so small steps do not accumulate error.
   */
  private var dragStartX = 0f
  private var dragStartY = 0f
  private var dragOrigin: UnitFrame? = null

  /** Snapshot of every editable frame (base slot + override) while editing. */
  private val editFrames = LinkedHashMap<String, UnitFrame>()
  /**
   * Face-button frames captured when the face-cluster itself is grabbed, so each move re-derives
   * them from their grab-time positions.
   */
  private val dragChildren = LinkedHashMap<String, UnitFrame>()

  /** What is actually drawn/published — repaints are skipped when unchanged. */
  private var drawnMask = 0
  private var drawnLeftX = 0
  private var drawnLeftY = 0
  private var drawnRightX = 0
  private var drawnRightY = 0
  /**
   * While true, touches edit frames instead of pressing buttons, the hold chip acts as done and
   * the turbo chip does nothing.
   */
  private var editMode = false

  /** Orientation captured when editing began, so a mid-edit rotation re-snapshots instead of writing frames for the wrong orientation. */
  private var editOrientation: PadOrientation? = null
  /**
   * Tracker contact mask seen by the previous publish; used to detect fingers that newly landed on
   * a button.
   */
  private var lastRawMask = 0
  /**
   * Per-edge union of cutout, bar and gesture insets; a change triggers rebuild.
   */
  private var safeInsets = Insets4(0, 0, 0, 0)

  /** Raw system-gesture insets, used by [inGestureMargin]. */
  private var gesture = Insets4(0, 0, 0, 0)
  /**
   * Pointer id dragging an edit frame, or -1.
   */
  private var dragPointer = -1
  /**
   * Pointer id that went down on a UI chip; the chip acts only if this pointer lifts on the same
   * chip.
   */
  private var uiPointer = -1
  /**
   * Set when beginEdit runs before any layout exists; the first successful rebuild consumes it.
   */
  private var editRequested = false
  /**
   * System.nanoTime at the UI pointer's down, compared with LONG_PRESS_NANOS on lift.
   */
  private var uiDownNanos = 0L
  /**
   * Kept so a repeated tap does not stack a second menu and so detaching can dismiss it.
   */
  private var menuDialog: AlertDialog? = null

  companion object {
    // Hold time on the reset chip that opens the editor directly.
    private const val LONG_PRESS_NANOS = 450_000_000L
    /**
     * Source tag sent with every pad update from this view.
     */
    const val SOURCE = "touch"
    /**
     * All four directions OR-ed together, so a single AND tells drawDpad whether any direction is
     * down.
     */
    private val DPAD_MASK = JoypadButton.UP.mask or JoypadButton.DOWN.mask or JoypadButton.LEFT.mask or
      JoypadButton.RIGHT.mask
  }

  // --- drawing ---
  private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Width 3 is only a start value; onDraw recomputes it from the view size each frame.
   */
  private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3f }
  private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = Color.WHITE }
  /**
   * Labels are read once at construction.
   */
  private val labelHold = context.getString(R.string.controls_hold)
  private val labelTurbo = context.getString(R.string.controls_turbo)
  private val labelReset = context.getString(R.string.controls_reset)
  private val labelDone = context.getString(R.string.controls_done)
  private val labelEditing = context.getString(R.string.controls_editing)

  init {
    setWillNotDraw(false)
    isClickable = true
    // Click sounds are turned off for this view's taps.
    isSoundEffectsEnabled = false
    contentDescription = context.getString(R.string.controls_content_description)
    // Runs after requestApplyInsets in onAttachedToWindow and on later inset changes; it returns
    // the insets as received.
    ViewCompat.setOnApplyWindowInsetsListener(this) { _, windows ->
      val cutout = windows.getInsets(WindowInsetsCompat.Type.displayCutout())
      val bars = windows.getInsets(WindowInsetsCompat.Type.systemBars())
      val systemGestures = windows.getInsets(WindowInsetsCompat.Type.systemGestures())
      // SafeArea.union folds the three inset sets, edge by edge, into the margin controls must
      // stay out of.
      val union = SafeArea.union(
        cutout.left, cutout.top, cutout.right, cutout.bottom,
        bars.left, bars.top, bars.right, bars.bottom,
        systemGestures.left, systemGestures.top, systemGestures.right, systemGestures.bottom,
      )
      // Keep the raw gesture inset; first touches there that hit nothing are left to the system.
      gesture = Insets4(systemGestures.left, systemGestures.top, systemGestures.right, systemGestures.bottom)
      // Rebuild only when the combined margin actually changes; the raw gesture insets above are
      // refreshed every time.
      if (union != safeInsets) {
        safeInsets = union
        rebuild()
      }
      windows
    }
  }

  /** Re-resolves the layout from the current overrides. */
  fun reloadLayout() {
    // For callers that changed the overrides held in layoutDocument directly.
    rebuild()
  }

  /** Applies the user's control settings; stored layouts are only replaced outside edit mode. */
  fun applySettings(settings: ControlSettings) {
    // The opacity and scale setters clamp their values; the scale setter re-resolves by itself
    // when the value changes.
    opacity = settings.opacity
    controlScale = settings.scale
    theme = PadThemes.byId(settings.themeId)
    showLabels = settings.showLabels
    pressedHighlight = PressedHighlight.fromId(settings.pressedHighlight)
    turboHz = settings.turboHz
    // Tints are looked up by the system's wire id; a system with no entry gets no tints.
    controlTints = settings.controlTints[system.wire] ?: emptyMap()
    hapticsEnabled = settings.hapticsEnabled
    hapticStrength = settings.hapticStrength
    haptics.enabled = hapticsEnabled
    haptics.strength = hapticStrength
    // Never let a live preference update silently discard an edit in progress.
    if (!editMode) {
      // Outside edit mode the stored layouts replace the document and the pad re-resolves even
      // when scale did not change.
      layoutDocument.replaceAll(settings.layouts)
      rebuild()
    }
  }

  /** Turbo pulse at the emulation frame rate. */
  fun onEmulatedFrame(nowNanos: Long) {
    if (turbo.enabledMask() == 0) return // no turbo buttons → nothing to pulse
    // The phase is derived from the timestamp and rate, so publish runs only on phase edges, not
    // on every frame.
    val on = TurboGate.phaseOn(nowNanos, turbo.hz)
    if (on != turboPhaseOn) {
      turboPhaseOn = on
      publish()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Requests a fresh inset pass so the listener set in init fills safeInsets and gesture.
    ViewCompat.requestApplyInsets(this)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rebuild()
  }

  private fun rebuild() {
    // Before the first layout pass the size is zero; resolved stays null and any pending edit
    // request stays pending.
    if (width <= 0 || height <= 0) return
    val area = SafeArea.rect(width.toFloat(), height.toFloat(), safeInsets)
    // Orientation comes from the safe rectangle's shape, not the whole view, so insets can tip the
    // choice.
    val orientation = PadLayouts.orientationOf(area.width, area.height)
    // Only overrides stored for this exact system and orientation are applied, together with
    // controlScale.
    resolved = PadLayouts.resolve(system, area, layoutDocument.overrides(system, orientation), controlScale)
    // A beginEdit that arrived before any layout is served here, on the first rebuild that
    // produces one.
    if (editRequested && !editMode) beginEdit()
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    val r = resolved ?: return
    val alpha = (255 * opacity).toInt().coerceIn(0, 255)
    // Stroke width is 0.4% of the short side, never under 2 px: a 1080-px short side gives 4.32.
    stroke.strokeWidth = (minOf(width, height) * 0.004f).coerceAtLeast(2f)

    // Paint order: clusters first, then face buttons and pads, then chips, so chips draw on top.
    if (r.hasDpad) drawDpad(canvas, r.dpad, alpha)
    if (r.hasStick) drawStick(canvas, r.stick, alpha)
    if (r.hasC) drawCCluster(canvas, r.cCluster, alpha)
    for (i in 0 until r.faceCount) {
      val f = r.faces[i]
      // Pressed state comes from drawnMask, the last published mask, so held and turbo-gated
      // buttons light exactly as the pad reports them.
      drawCircle(canvas, f.cx, f.cy, f.r, f.id, f.label, (drawnMask and f.button.mask) != 0, alpha)
    }
    for (i in 0 until r.padCount) {
      val p = r.pads[i]
      drawRound(canvas, p.rect, p.id, p.label, (drawnMask and p.mask) != 0, alpha)
    }
    // The hold chip reads done and is always lit while editing; the turbo chip never shows lit
    // then.
    drawChip(canvas, r.hold, if (editMode) labelDone else labelHold, editMode || hold.armed, alpha)
    drawChip(canvas, r.turbo, labelTurbo, turbo.armed && !editMode, alpha)
    drawChip(canvas, r.reset, labelReset, false, alpha)

    if (editMode) {
      // editHandles fills the reusable buffer, avoiding an allocation each frame.
      r.editHandles(handles)
      fill.color = theme.chipOn
      for (h in handles) canvas.drawRect(h.left, h.top, h.right, h.bottom, fill)
      text.color = theme.label
      text.textSize = r.hold.height * 0.55f
      // Banner centred horizontally below the hold chip, one text height plus 6 px under its
      // bottom.
      canvas.drawText(labelEditing, width / 2f, r.hold.bottom + text.textSize + 6f, text)
    }
  }

  /** Reusable buffer for the edit handles drawn in edit mode. */
  private val handles = ArrayList<PadRect>(16)

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val action = event.actionMasked
    val idx = event.actionIndex
    // pid is used on down and up actions; MOVE walks every pointer instead.
    val pid = event.getPointerId(idx)

    when (action) {
      MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
        val x = event.getX(idx)
        val y = event.getY(idx)
        // Without a layout the down is not consumed, so a first down lets the gesture go
        // elsewhere.
        val layout = resolved ?: return false
        layout.hit(x, y, hit)
        // A first touch in the system-gesture band that hits nothing is left to the system.
        if (action == MotionEvent.ACTION_DOWN && hit.isEmpty() && !editMode && inGestureMargin(x, y)) return false
        // Precedence: UI chips, then edit dragging, then armed hold on any button, then armed
        // turbo on a face button, else ordinary tracking.
        when {
          hit.ui != 0 -> {
            uiPointer = pid
            uiAction = hit.ui
            uiDownNanos = System.nanoTime()
          }
          editMode -> {
            // editHit returns the grabbed frame id and whether a resize handle was hit; null means
            // no frame was hit and nothing happens.
            val h = layout.editHit(x, y)
            if (h != null) {
              dragPointer = pid
              dragId = h.id
              dragResize = h.resize
              dragStartX = x
              dragStartY = y
              // If editFrames has no snapshot for this id the origin is null and applyDrag ignores
              // the moves.
              dragOrigin = editFrames[h.id]
              dragChildren.clear()
              // Grabbing the face-cluster also captures every other face- frame so the buttons
              // follow it.
              if (h.id == "face-cluster") {
                editFrames.forEach { (id, frame) ->
                  if (id.startsWith("face-") && id != "face-cluster") dragChildren[id] = frame
                }
              }
            }
          }
          // Armed hold latches the hit buttons and publishes at once; the pointer becomes
          // modePointer so its moves cannot press through the tracker as well.
          hold.armed && hit.mask != 0 -> { hold.onPress(hit.mask); modePointer = pid; publish() }
          // Only repaints here, there is no publish; the turbo selection reaches the pad on the
          // next publish.
          turbo.armed && (hit.mask and TurboGate.FACES) != 0 -> { turbo.onPress(hit.mask); modePointer = pid; invalidate() }
          else -> { tracker.pointerDown(pid, hit); publish() }
        }
      }
      MotionEvent.ACTION_MOVE -> {
        // Moves are still consumed while no layout exists.
        val layout = resolved ?: return true
        for (i in 0 until event.pointerCount) {
          val p = event.getPointerId(i)
          if (p == uiPointer || p == modePointer) continue // UI/mode pointers never count as contact
          if (editMode) {
            // Only the dragging pointer edits; other fingers are ignored while editing.
            if (p == dragPointer) applyDrag(layout, event.getX(i), event.getY(i))
          } else {
            layout.hit(event.getX(i), event.getY(i), hit)
            if (hit.ui != 0) hit.clear() // sliding onto a UI chip mid-contact must not press it
            // An emptied hit is still passed on, so the tracker sees the finger as over no button.
            tracker.pointerMove(p, hit)
          }
        }
        // One publish after every pointer is updated, rather than one per pointer.
        if (!editMode) publish()
      }
      MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
        when {
          pid == uiPointer -> {
            resolved?.let { l ->
              l.hit(event.getX(idx), event.getY(idx), hit)
              // The chip acts only if the lift lands on the chip the pointer went down on, so
              // sliding off cancels it.
              if (hit.ui == uiAction) {
                // A press lasting 450 ms or more counts as long.
                val longPress = System.nanoTime() - uiDownNanos >= LONG_PRESS_NANOS
                // Long-pressing the reset chip opens the editor directly.
                if (uiAction == PadUi.RESET && longPress && !editMode) beginEdit()
                else performUi(uiAction)
              }
            }
            uiPointer = -1
            uiAction = 0
          }
          // Overrides were already stored on every move, so ending the drag only clears drag state
          // and reports them.
          pid == dragPointer -> { dragPointer = -1; dragId = null; dragOrigin = null; dragChildren.clear(); notifyCommit() }
          // Lifting the mode pointer releases nothing; hold latches and turbo selections stay.
          pid == modePointer -> modePointer = -1
          else -> if (!editMode) { tracker.pointerUp(pid); publish() }
        }
      }
      // Cancel drops pointers but keeps hold latches, unlike releaseAll.
      MotionEvent.ACTION_CANCEL -> releasePointers(clearLatches = false)
    }
    return true
  }

  /** Drops every pointer and any held latches. */
  fun releaseAll() = releasePointers(clearLatches = true)

  /**
   * Clears every pointer role and the tracker, then publishes so released fingers leave the pad at
   * once; hold latches go only when clearLatches is true. Turbo selections and edit mode are
   * untouched.
   */
  private fun releasePointers(clearLatches: Boolean) {
    uiPointer = -1
    uiAction = 0
    dragPointer = -1
    dragId = null
    dragOrigin = null
    dragChildren.clear()
    modePointer = -1
    tracker.cancel()
    if (clearLatches) hold.clearLatches()
    publish()
  }

  /** Losing focus means we may never get the matching ACTION_UP — release instead of latching keys into the background. */
  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (!hasWindowFocus) releaseAll()
  }

  override fun onVisibilityAggregated(isVisible: Boolean) {
    super.onVisibilityAggregated(isVisible)
    // A hidden view cannot receive the lifts either, so everything is released, latches included.
    if (!isVisible) releaseAll()
  }

  override fun onDetachedFromWindow() {
    // Dialogs are dismissed first so none outlives the window.
    resetDialog?.dismiss()
    resetDialog = null
    menuDialog?.dismiss()
    menuDialog = null
    releaseAll()
    super.onDetachedFromWindow()
  }

  /**
   * Reset confirmation, tracked like menuDialog so repeats and detach are handled.
   */
  private var resetDialog: AlertDialog? = null

  private fun performUi(action: Int) {
    when (action) {
      // reset chip
      PadUi.RESET -> if (editMode) confirmReset() else showControlMenu()
      // hold chip, shown as "done" while editing
      PadUi.HOLD -> {
        if (editMode) { finishEdit(); return }
        hold.armToggle()
        // Hold and turbo are exclusive: arming hold disarms turbo, and the turbo branch does the
        // reverse.
        if (hold.armed && turbo.armed) turbo.armToggle()
        invalidate()
      }
      // turbo chip
      PadUi.TURBO -> {
        if (editMode) return
        turbo.armToggle(); if (turbo.armed && hold.armed) hold.armToggle()
        invalidate()
      }
    }
  }

  /** Menu offered by a tap on the reset chip outside edit mode. */
  private fun showControlMenu() {
    // A tap while the menu is already showing does nothing.
    if (menuDialog?.isShowing == true) return
    // Item 0 enters edit mode; item 1 opens the reset confirmation.
    menuDialog = AlertDialog.Builder(context)
      .setTitle(R.string.controls_menu_title)
      .setItems(arrayOf<CharSequence>(
        context.getString(R.string.controls_edit_layout),
        context.getString(R.string.controls_reset_title),
      )) { _, which -> if (which == 0) beginEdit() else confirmReset() }
      .setNegativeButton(R.string.cancel, null)
      .show()
  }

  /** Enters edit mode; if no layout is resolved yet, editing starts on the next rebuild. */
  fun beginEdit() {
    val l = resolved
    if (l == null) {
      // Served by the next rebuild that resolves a layout.
      editRequested = true
      return
    }
    editRequested = false
    editMode = true
    // Recorded so applyDrag can notice a rotation mid-edit.
    editOrientation = l.orientation
    modePointer = -1
    // Live contacts and hold latches are dropped and published so nothing stays pressed while
    // editing.
    tracker.cancel()
    hold.clearLatches()
    publish()
    // Snapshot starts from default frames for the current safe size minus ui- chips; stored
    // overrides replace only ids present there, so overrides for other ids are not taken in.
    editFrames.clear()
    PadLayouts.defaultFrames(system, l.safe.width, l.safe.height)
      .filterNot { it.id.startsWith("ui-") }
      .forEach { editFrames[it.id] = it }
    layoutDocument.overrides(l.system, l.orientation).forEach { if (editFrames.containsKey(it.id)) editFrames[it.id] = it }
    invalidate()
  }

  /** Leave edit mode and report the committed layout. */
  private fun finishEdit() {
    // Frames already live in layoutDocument from applyDrag, so finishing only clears edit state
    // and reports them; editFrames is rebuilt by the next beginEdit.
    editMode = false
    editOrientation = null
    dragPointer = -1
    dragId = null
    dragOrigin = null
    dragChildren.clear()
    notifyCommit()
    invalidate()
  }

  private fun applyDrag(l: ResolvedPad, x: Float, y: Float) {
    if (l.orientation != editOrientation) { // device orientation changed under the edit: reset drag state and resnapshot instead of writing a frame from the wrong orientation
      dragPointer = -1; dragId = null; dragOrigin = null; dragChildren.clear(); beginEdit(); return
    }
    val id = dragId ?: return
    val origin = dragOrigin ?: return
    // Deltas are measured in units of the safe area's short side: a 1000×2000 area gives unit 1000
    // and clamp bounds nx 1, ny 2.
    val unit = minOf(l.safe.width, l.safe.height)
    // Guards against a collapsed safe area before dividing.
    if (unit <= 1f) return
    val nx = l.safe.width / unit
    val ny = l.safe.height / unit
    // Resize also takes controlScale into account; move does not.
    val next = if (dragResize) {
      LayoutEdit.resize(origin, x - dragStartX, y - dragStartY, unit, controlScale)
    } else {
      LayoutEdit.move(origin, x - dragStartX, y - dragStartY, unit)
    }
    val clamped = LayoutEdit.clamp(next, nx, ny)
    editFrames[id] = clamped
    // Each child is offset from its grab-time frame using the cluster's old and new frames, then
    // clamped on its own.
    if (id == "face-cluster") {
      dragChildren.forEach { (child, frame) ->
        editFrames[child] = LayoutEdit.clamp(LayoutEdit.offsetChildren(origin, clamped, frame, dragResize), nx, ny)
      }
    }
    // Store the edited frames as this orientation's overrides and re-resolve.
    layoutDocument.setOverrides(l.system, l.orientation, editFrames.values.toList())
    // Re-resolves on every move so the dragged frame shows at once.
    rebuild()
  }

  private fun notifyCommit() {
    val l = resolved ?: return
    onLayoutCommitted?.invoke(l.system, l.orientation, layoutDocument.overrides(l.system, l.orientation))
  }

  private fun confirmReset() {
    // System and orientation are captured when the dialog opens, so confirming after a rotation
    // resets the orientation that was shown.
    val l = resolved ?: return
    if (resetDialog?.isShowing == true) return
    resetDialog = AlertDialog.Builder(context)
      .setTitle(R.string.controls_reset_title)
      .setMessage(R.string.controls_reset_message)
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton(R.string.controls_reset_confirm) { _, _ ->
        layoutDocument.reset(l.system, l.orientation)
        // Re-resolve first so beginEdit snapshots from the defaulted layout.
        rebuild()
        if (editMode) beginEdit() // re-snapshot editFrames to the freshly defaulted frames
        notifyCommit()
      }
      .show()
  }

  /** Recompute the synthetic gamepad state from live pointers + hold latches + turbo gate. */
  private fun publish() {
    // Live fingers OR hold latches; TurboGate.apply then applies the turbo mask according to the
    // current phase.
    val raw = tracker.mask() or hold.mask()
    val masked = TurboGate.apply(raw, turbo.enabledMask(), turboPhaseOn)
    val lx = tracker.leftX()
    val ly = tracker.leftY()
    val rx = tracker.rightX()
    val ry = tracker.rightY()
    pad.setPad(masked, lx, ly, rx, ry, SOURCE)
    // Haptics pulse on NEW physical contacts only (the live finger mask), never on turbo
    // phases or latched holds — those would buzz without human input.
    val contacts = tracker.mask()
    // Bits set now but not last time: last 0b0010, now 0b0110 gives 0b0100, one pulse.
    val newContacts = contacts and lastRawMask.inv()
    lastRawMask = contacts
    // No buzz while editing, even if contacts appear.
    if (newContacts != 0 && !editMode) {
      haptics.enabled = hapticsEnabled; haptics.strength = hapticStrength
      haptics.pulse()
    }
    // Repaint only when the mask or any axis differs from what was last drawn.
    if (masked != drawnMask || lx != drawnLeftX || ly != drawnLeftY || rx != drawnRightX || ry != drawnRightY) {
      drawnMask = masked
      drawnLeftX = lx
      drawnLeftY = ly
      drawnRightX = rx
      drawnRightY = ry
      invalidate()
    }
  }

  // True when the point lies in the system-gesture band at the view's edges.
  private fun inGestureMargin(x: Float, y: Float): Boolean {
    // With a 48 px right gesture inset on a 1080-px-wide view, any x above 1032 counts.
    return x < gesture.left || y < gesture.top ||
      x > width - gesture.right || y > height - gesture.bottom
  }

  // --- drawing helpers ---

  private fun tint(color: Int, factor: Float): Int {
    // Alpha byte times opacity times factor, RGB kept: alpha 255 at opacity 0.45 and factor 0.72
    // gives 82.
    val a = ((color ushr 24 and 0xFF) * opacity * factor).toInt().coerceIn(0, 255)
    return (a shl 24) or (color and 0x00FFFFFF)
  }

  private fun drawCircle(canvas: Canvas, cx: Float, cy: Float, radius: Float, id: String, label: String, pressed: Boolean, alpha: Int) {
    if (radius <= 0f) return
    // FILL swaps the fill to theme.pressed at full factor; OUTLINE keeps the normal fill and draws
    // a 2.2× stroke in the pressed colour.
    val pressedFill = pressedHighlight == PressedHighlight.FILL
    fill.color = tint(colorFor(id, pressed && pressedFill), if (pressed && pressedFill) 1f else 0.72f)
    val base = stroke.strokeWidth
    stroke.color = tint(if (pressed && pressedHighlight == PressedHighlight.OUTLINE) theme.pressed else theme.stroke, 1f)
    if (pressed && pressedHighlight == PressedHighlight.OUTLINE) stroke.strokeWidth = base * 2.2f
    canvas.drawCircle(cx, cy, radius, fill)
    canvas.drawCircle(cx, cy, radius, stroke)
    // The stroke width is restored so later shapes use the frame's base width.
    stroke.strokeWidth = base
    if (showLabels && label.isNotEmpty()) {
      text.textSize = radius * 0.72f
      text.color = theme.label
      // Shifting by half of descent plus ascent centres the text vertically on cy.
      canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) * 0.5f, text)
    }
  }

  private fun drawRound(canvas: Canvas, rect: PadRect, id: String, label: String, pressed: Boolean, alpha: Int) {
    if (rect.width <= 0f || rect.height <= 0f) return
    // Corner radius is 40% of the short side.
    val rr = minOf(rect.width, rect.height) * 0.4f
    val pressedFill = pressedHighlight == PressedHighlight.FILL
    fill.color = tint(colorFor(id, pressed && pressedFill), if (pressed && pressedFill) 1f else 0.72f)
    val base = stroke.strokeWidth
    stroke.color = tint(if (pressed && pressedHighlight == PressedHighlight.OUTLINE) theme.pressed else theme.stroke, 1f)
    if (pressed && pressedHighlight == PressedHighlight.OUTLINE) stroke.strokeWidth = base * 2.2f
    canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rr, rr, fill)
    canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rr, rr, stroke)
    stroke.strokeWidth = base
    if (showLabels && label.isNotEmpty()) {
      text.textSize = rect.height * 0.42f
      text.color = theme.label
      canvas.drawText(label, rect.centerX, rect.centerY - (text.descent() + text.ascent()) * 0.5f, text)
    }
  }

  /**
   * Priority: pressed colour, then user tint for the id, then the theme's fill for that id, then
   * the theme default.
   */
  private fun colorFor(id: String, pressed: Boolean): Int = when {
    pressed -> theme.pressed
    controlTints[id] != null -> controlTints[id]!!
    theme.buttonFills[id] != null -> theme.buttonFills[id]!!
    else -> theme.fill
  }

  /** D-pad: base plus a position dot computed from the currently published mask. */
  private fun drawDpad(canvas: Canvas, rect: PadRect, alpha: Int) {
    val cx = rect.centerX
    val cy = rect.centerY
    val r = minOf(rect.width, rect.height) * 0.5f
    // The base lights when any direction is down.
    drawCircle(canvas, cx, cy, r, "dpad", "", (drawnMask and DPAD_MASK) != 0, alpha)
    // Cross on the base, then a small disc toward the held direction.
    val k = r * 0.34f
    val arm = r * 0.28f
    fill.color = tint(theme.label, 0.35f)
    canvas.drawRoundRect(cx - r * 0.72f, cy - arm, cx + r * 0.72f, cy + arm, arm, arm, fill)
    canvas.drawRoundRect(cx - arm, cy - r * 0.72f, cx + arm, cy + r * 0.72f, arm, arm, fill)
    // Opposite directions cancel: LEFT plus RIGHT gives dx 0; UP plus RIGHT places the dot at (+k,
    // -k).
    val dx = (if ((drawnMask and JoypadButton.LEFT.mask) != 0) -1f else 0f) +
      (if ((drawnMask and JoypadButton.RIGHT.mask) != 0) 1f else 0f)
    val dy = (if ((drawnMask and JoypadButton.UP.mask) != 0) -1f else 0f) +
      (if ((drawnMask and JoypadButton.DOWN.mask) != 0) 1f else 0f)
    if (dx != 0f || dy != 0f) {
      fill.color = tint(theme.pressed, 1f)
      canvas.drawCircle(cx + dx * k, cy + dy * k, arm * 0.85f, fill)
    }
  }

  private fun drawStick(canvas: Canvas, rect: PadRect, alpha: Int) {
    val cx = rect.centerX
    val cy = rect.centerY
    val r = minOf(rect.width, rect.height) * 0.5f
    drawCircle(canvas, cx, cy, r, "stick", "", false, alpha)
    // An axis value of 32767 moves the knob 0.45 r from the centre; negative values move it left
    // or up.
    val fx = drawnLeftX / 32767f
    val fy = drawnLeftY / 32767f
    fill.color = tint(theme.pressed, 0.9f)
    canvas.drawCircle(cx + fx * r * 0.45f, cy + fy * r * 0.45f, r * 0.38f, fill)
  }

  private fun drawCCluster(canvas: Canvas, rect: PadRect, alpha: Int) {
    // A neutral ring holding four C buttons.
    val cx = rect.centerX
    val cy = rect.centerY
    val r = minOf(rect.width, rect.height) * 0.5f
    stroke.color = tint(theme.stroke, 0.7f)
    canvas.drawCircle(cx, cy, r, stroke)
    val off = r * 0.52f
    val d = r * 0.28f
    // Each C button lights when the right axis passes ±8000 in its direction; all four share one
    // id, so one tint colours them all.
    drawCircle(canvas, cx, cy - off, d, "c-cluster", "C", drawnRightY < -8000, alpha)
    drawCircle(canvas, cx, cy + off, d, "c-cluster", "C", drawnRightY > 8000, alpha)
    drawCircle(canvas, cx - off, cy, d, "c-cluster", "C", drawnRightX < -8000, alpha)
    drawCircle(canvas, cx + off, cy, d, "c-cluster", "C", drawnRightX > 8000, alpha)
  }

  private fun drawChip(canvas: Canvas, rect: PadRect, label: String, on: Boolean, alpha: Int) {
    if (rect.width <= 0f || rect.height <= 0f) return
    val rr = rect.height * 0.45f
    // Lit chips use chipOn at full factor; unlit ones use chip at 0.85 with white text.
    fill.color = tint(if (on) theme.chipOn else theme.chip, if (on) 1f else 0.85f)
    canvas.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rr, rr, fill)
    text.textSize = rect.height * 0.46f
    text.color = if (on) theme.label else Color.WHITE
    canvas.drawText(label, rect.centerX, rect.centerY - (text.descent() + text.ascent()) * 0.5f, text)
  }

}
