package com.valvofen.ai.ui.theme

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Short vibration patterns for taps and alerts. A device without a vibrator, or a refused call,
 * is silently ignored.
 */
object HapticHelper {
    /** A single short tick for an ordinary tap. */
    fun vibrateCheckIn(context: Context) = vibrate(context, longArrayOf(0, 30))

    /** Three firm pulses, for an alarm being armed or raised. */
    fun vibrateAlarm(context: Context) = vibrate(context, longArrayOf(0, 200, 100, 200, 100, 200))

    /** Two light taps, for a quiet exit. */
    fun vibrateCovertExit(context: Context) = vibrate(context, longArrayOf(0, 20, 60, 20))

    private fun vibrate(context: Context, pattern: LongArray) {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
            if (vibrator == null || !vibrator.hasVibrator()) return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1)
            }
        } catch (e: Exception) {
            // Haptics are a nicety; never let them break a tap.
        }
    }
}
