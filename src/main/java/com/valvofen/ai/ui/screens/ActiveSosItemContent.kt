/*
 * Shows the status of an active SOS as two tappable rows, one for SMS and one for live location,
 * each drawn by MetricRow. The SMS row depends only on the SMS permission flag. The location row's
 * value, subtitle and color are worked out by checking the location permission first, then whether
 * location services are on, then the current LocationStatus. Tapping the SMS row sets a dialog
 * flag in the caller's state. Tapping the location row either requests location permission or
 * opens the system location settings.
 */
package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.LocationStatus

/**
 * The caller owns all the state holders passed in. This composable writes only
 * smsRestrictedDialogState and only reads the rest, so every other change happens outside this
 * code and reaches it by recomposition.
 */
@Composable
internal fun ActiveSosItemContent(
    successGreen: Color,
    accentRed: Color,
    locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    smsPermissionState: MutableState<Boolean>,
    smsRestrictedDialogState: MutableState<Boolean>,
    locationPermissionState: MutableState<Boolean>,
    locationServicesState: MutableState<Boolean>,
    locationStatusState: State<LocationStatus>,
    locationSentCountState: State<Int>,
    lastFixAddressState: State<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Reading .value during composition subscribes this composable, so granting the permission
        // redraws the row with "On" and the success color.
        val mySmsGranted = smsPermissionState.value
        MetricRow(
            icon = Icons.Filled.Send,
            title = "SMS",
            value = if (mySmsGranted) "On" else "Permission needed",
            subtitle = if (mySmsGranted) "SMS alerts enabled" else "Grant SMS permission",
            color = if (mySmsGranted) successGreen else accentRed,
            actionRequired = !mySmsGranted,
            onClick = remember { { smsRestrictedDialogState.value = true } }
        )
        val myLocGranted = locationPermissionState.value
        val myLocServicesOn = locationServicesState.value
        // The branch order matters: permission is checked before services, and both are checked
        // before status. For example, with permission granted, services off and status ACTIVE, the
        // row shows "GPS off", not "GPS active".
        val locationValue = when {
            !myLocGranted -> "Permission needed"
            !myLocServicesOn -> "GPS off"
            locationStatusState.value == LocationStatus.ACTIVE -> "GPS active"
            locationStatusState.value == LocationStatus.ACQUIRING -> "Searching"
            locationStatusState.value == LocationStatus.STALE -> "Weak signal"
            locationStatusState.value == LocationStatus.TIMEOUT -> "GPS timeout"
            locationStatusState.value == LocationStatus.ERROR -> "GPS error"
            else -> "Tracking"
        }
        // ACQUIRING has no branch of its own here, so it falls to the else branch and shows only
        // the ping count, just like any status not listed.
        val locationSubtitle = when {
            !myLocGranted -> "Allow location"
            !myLocServicesOn -> "Turn on GPS"
            locationStatusState.value == LocationStatus.ACTIVE -> {
                // With 3 pings and a blank address the subtitle is "3 pings sent". With a
                // non-blank address, " · " and the address are appended.
                val addr = lastFixAddressState.value
                "${locationSentCountState.value} pings sent" + if (addr.isNotBlank()) " · $addr" else ""
            }
            locationStatusState.value == LocationStatus.STALE -> "Last fix may be old. Move outside."
            locationStatusState.value == LocationStatus.TIMEOUT -> "Still searching for GPS."
            locationStatusState.value == LocationStatus.ERROR -> "GPS unavailable"
            else -> "${locationSentCountState.value} pings sent"
        }
        val locationColor = when {
            !myLocGranted || !myLocServicesOn -> accentRed
            locationStatusState.value == LocationStatus.ACTIVE -> successGreen
            // ACQUIRING and STALE share one fixed color literal, while TIMEOUT and ERROR use
            // accentRed.
            locationStatusState.value == LocationStatus.ACQUIRING -> Color(0xFFFFA726)
            locationStatusState.value == LocationStatus.STALE -> Color(0xFFFFA726)
            locationStatusState.value == LocationStatus.TIMEOUT || locationStatusState.value == LocationStatus.ERROR -> accentRed
            else -> successGreen
        }
        // actionRequired is true only when permission or services are missing. TIMEOUT and ERROR
        // rows are tinted red but get no border or chevron.
        MetricRow(
            icon = Icons.Filled.LocationOn,
            title = "Live Location",
            value = locationValue,
            subtitle = locationSubtitle,
            color = locationColor,
            actionRequired = !myLocGranted || !myLocServicesOn,
            onClick = remember(locationLauncher, context) {
                {
                    // Ask for the permission first; once granted, open the system location settings.
                    if (!locationPermissionState.value) {
                        // The permission result goes to the launcher's callback, which the caller
                        // defines. The lambda reads locationPermissionState.value at tap time, so
                        // remembering it with only the launcher and context as keys still sees the
                        // current permission.
                        locationLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    } else {
                        try {
                            // startActivity throws ActivityNotFoundException when no activity
                            // handles the intent, so the catch covers devices without this
                            // settings screen.
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            )
                        } catch (_: Exception) {
                            // The fallback only tells the user what to do; it changes no state.
                            Toast.makeText(
                                context,
                                "Open Settings to turn on location.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        )
    }
}

/** One tappable status row: icon, title and subtitle, and the value on the right. */
@Composable
internal fun MetricRow(
    icon: ImageVector,
    title: String,
    value: String,
    subtitle: String,
    color: Color,
    actionRequired: Boolean,
    onClick: () -> Unit
) {
    // The whole Surface is the click target. Its background is the row color at 8% alpha, and a
    // 1dp border in the same color appears only when action is required.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.08f),
        border = if (actionRequired) BorderStroke(1.dp, color) else null
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
            // weight(1f) makes the text column take up the leftover width, which pushes the value
            // and chevron to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(subtitle, color = color.copy(alpha = 0.8f), fontSize = 11.sp, lineHeight = 15.sp)
            }
            Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // The chevron is drawn only for rows needing action, matching the border rule on the
            // Surface.
            if (actionRequired) {
                Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = color)
            }
        }
    }
}
