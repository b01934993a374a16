/*
 * Opens the phone dialer prefilled with a helpline's number after a check-in vibration;
 * ACTION_DIAL needs no call permission, and any launch failure shows a short toast instead.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.valvofen.ai.ui.theme.HapticHelper

internal fun dialHelpline(context: Context, helpline: RightsHelpline) {
    HapticHelper.vibrateCheckIn(context)
    try {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            data = Uri.parse("tel:${helpline.number}")
        }
        context.startActivity(intent)
    } catch (_: Exception) {
        Toast.makeText(context, "Unable to launch calling app", Toast.LENGTH_SHORT).show()
    }
}
