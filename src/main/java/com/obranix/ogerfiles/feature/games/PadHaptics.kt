package com.obranix.ogerfiles.feature.games

import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View

import com.obranix.ogerfiles.core.emulation.HapticStrength

/**
 * The touch pad's key-press buzz: one short vibration whose length and amplitude follow
 * [strength] through [HapticStrength].
 */
class PadHaptics(view: View) {
    var enabled: Boolean = true
    var strength: Float = 0.6f

    private val vibrator: Vibrator? = view.context.getSystemService(Vibrator::class.java)

    /** One pulse; nothing when haptics are off or the device has no vibrator. */
    fun pulse() {
        if (!enabled || vibrator == null || !vibrator.hasVibrator()) return
        vibrator.vibrate(
            VibrationEffect.createOneShot(
                HapticStrength.durationMillis(strength),
                HapticStrength.amplitude(strength),
            ),
        )
    }
}
