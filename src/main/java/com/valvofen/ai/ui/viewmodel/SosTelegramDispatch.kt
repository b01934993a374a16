/*
 * Builds an SOS Telegram message with a timestamp and either a map link or a note that the
 * location is still pending, and sends it. If there is a fix, it also sends a location pin. Each
 * outcome is written to the model's event log. Any exception is logged and returns false.
 */
package com.valvofen.ai.ui.viewmodel

import android.util.Log
import com.valvofen.ai.data.api.TelegramBotSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal fun sendSosTelegramAlerts(
    hasFix: Boolean,
    lat: Double,
    lon: Double,
    model: MainViewModel,
    botToken: String,
    chatId: String
): Boolean {
    try {
        val timeStamp = SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.getDefault()).format(Date())

        // Coordinates of exactly 0.0,0.0 count as no fix even when hasFix is true, so an unset
        // position never produces a map link.
        val locationStr = if (hasFix && (lat != 0.0 || lon != 0.0)) {
            val accTxt = String.format("%.1f", model.locationAccuracyMeters.value)
            "*Location (Google Maps):* https://maps.google.com/?q=${lat},${lon}\n*Accuracy:* ${accTxt} metres"
        } else {
            "*Location:* GPS lock acquiring — live pin will follow shortly."
        }

        val emergencyMessage = "🚨 *RED ALERT: EMERGENCY SOS TRIGGERED!* 🚨\n\n" +
                "Owner of this device has triggered a panic emergency!\n" +
                "$locationStr\n" +
                "_Time:_ $timeStamp"

        val isMsgOk = TelegramBotSender.sendMessage(botToken, chatId, emergencyMessage)
        if (isMsgOk) {
            model.logSystemEvent("📬 Real Telegram Alert dispatched!")
        } else {
            model.logSystemEvent("⚠️ Failed to dispatch real Telegram Alert. Please check credentials in Settings.")
        }

        // With a GPS fix, also send a Telegram location pin
        if (hasFix && (lat != 0.0 || lon != 0.0)) {
            val isLocOk = TelegramBotSender.sendLocationPin(botToken, chatId, lat, lon, model.locationAccuracyMeters.value.toFloat())
            if (isLocOk) {
                model.logSystemEvent("📍 Live GPS map pin sent to Telegram!")
            }
        }
        // A failed pin is not logged as an error and does not change the result; only the text
        // message decides it.
        return isMsgOk
    } catch (telEx: Exception) {
        Log.e("MainViewModel", "Telegram dispatch error: ${telEx.message}", telEx)
        model.logError("Failed to send Telegram alert", telEx)
        return false
    }
}
