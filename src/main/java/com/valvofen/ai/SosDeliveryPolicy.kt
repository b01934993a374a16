/*
 * Fixed timing for SOS delivery plus the rule that keeps SMS intervals on a 15-second grid from 30
 * to 600 seconds; smsIntervalMillis and formatSmsInterval both normalize first.
 */
package com.valvofen.ai

object SosDeliveryPolicy {
    const val PHOTO_CYCLE_MS = 15_000L
    const val LOCATION_CYCLE_MS = 20_000L
    const val AUDIO_CHUNK_SECONDS = 120
    const val AUDIO_CHUNK_MS = AUDIO_CHUNK_SECONDS * 1_000L

    const val SMS_MIN_INTERVAL_SECONDS = 30
    const val SMS_DEFAULT_INTERVAL_SECONDS = 60
    const val SMS_MAX_INTERVAL_SECONDS = 600 // 10 minutes maximum
    const val SMS_INTERVAL_STEP_SECONDS = 15

    fun normalizeSmsIntervalSeconds(seconds: Int): Int {
        val clamped = seconds.coerceIn(SMS_MIN_INTERVAL_SECONDS, SMS_MAX_INTERVAL_SECONDS)
        val stepOffset = clamped - SMS_MIN_INTERVAL_SECONDS
        // Rounds to the nearest step counted from 30: 50 gives offset 20, plus 7 is 27, divided by
        // 15 is 1, so 45; 53 gives 60, and 90 formats as "1 min 30 sec".
        return (((stepOffset + (SMS_INTERVAL_STEP_SECONDS / 2)) / SMS_INTERVAL_STEP_SECONDS)
            * SMS_INTERVAL_STEP_SECONDS + SMS_MIN_INTERVAL_SECONDS)
            .coerceIn(SMS_MIN_INTERVAL_SECONDS, SMS_MAX_INTERVAL_SECONDS)
    }

    fun smsIntervalMillis(seconds: Int): Long = normalizeSmsIntervalSeconds(seconds) * 1_000L

    fun formatSmsInterval(seconds: Int): String {
        val normalizedSeconds = normalizeSmsIntervalSeconds(seconds)
        val minutes = normalizedSeconds / 60
        val remainingSeconds = normalizedSeconds % 60

        return if (minutes == 0) {
            "$remainingSeconds sec"
        } else if (remainingSeconds == 0) {
            "$minutes min"
        } else {
            "$minutes min $remainingSeconds sec"
        }
    }
}
