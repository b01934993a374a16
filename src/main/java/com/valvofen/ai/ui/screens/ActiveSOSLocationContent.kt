/*
 * Renders the location section of an active SOS card in Jetpack Compose from observed state
 * holders passed to the class constructor. invoke reads the status, the message, the last-fix
 * address and the two MutableState flags while composing, so a change to any of them redraws the
 * section. The header icon and badge take their color from the status. Recovery buttons appear
 * only when the status or a flag reports a problem. A final row either asks
 * ValvofenEmergencyService to send the location now or toggles pausing through
 * ValvofenEmergencyServiceState, and the four top-level functions supply the button labels as
 * RowScope content lambdas.
 */
package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.LocationStatus
import com.valvofen.ai.ValvofenEmergencyService
import com.valvofen.ai.ValvofenEmergencyServiceState
import com.valvofen.ai.ui.theme.HapticHelper

/** Card body showing the live location status together with its recovery and sharing controls. */
internal class ActiveSOSLocationContent(
    private val secondaryText: Color,
private val context: Context,
private val locationLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
private val successGreen: Color,
private val accentRed: Color,
private val primaryText: Color,
private val locationStatus: State<LocationStatus>,
private val isLocationPaused: State<Boolean>,
private val locationStatusMessage: State<String>,
private val lastFixAddress: State<String>,
private val isLocationServicesEnabled: MutableState<Boolean>,
private val hasLocationPermission: MutableState<Boolean>,
    ) {
    /**
     * Keeps no state of its own and reads the constructor's State objects directly, so Compose
     * recomposes this body whenever one of their values changes.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One color per status drives both the header icon and the badge text. ACTIVE uses
            // successGreen and ACQUIRING a fixed literal, while every other status, including
            // GPS_OFF and PERMISSION_DENIED, falls back to accentRed.
            val locationStatusColor = when (locationStatus.value) {
                LocationStatus.ACTIVE -> successGreen
                LocationStatus.ACQUIRING -> Color(0xFFFFA726)
                else -> accentRed
            }
            // SpaceBetween pushes the icon-and-title group to the start of the header and the
            // status badge to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The icon has a null contentDescription, so only its tint carries the status
                    // here.
                    Icon(Icons.Filled.LocationOn, contentDescription = null, modifier = Modifier.size(20.dp), tint = locationStatusColor)
                    Text("Live location", color = primaryText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                // The badge fill comes from a separate when with its own fixed colors, so changing
                // successGreen or accentRed does not change the fill.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = when (locationStatus.value) {
                        LocationStatus.ACTIVE -> Color(0x22D4E8B0)
                        LocationStatus.ACQUIRING -> Color(0x22FFA726)
                        else -> Color(0x22FF4444)
                    },
                ) {
                    // The status is read once into a local so the label below branches on a single
                    // value.
                    val locationState = locationStatus.value
                    // Four known statuses get their own labels, and any other value shows "Issue".
                    // That same case is tinted accentRed by the color chosen above.
                    Text(
                        text = when (locationState) {
                            LocationStatus.ACTIVE -> "Sharing live"
                            LocationStatus.ACQUIRING -> "Finding location"
                            LocationStatus.GPS_OFF -> "GPS off"
                            LocationStatus.PERMISSION_DENIED -> "Needs access"
                            else -> "Issue"
                        },
                        color = locationStatusColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    )
                }
            }
            // The message is rendered as given even when empty, unlike the address below.
            Text(locationStatusMessage.value, color = secondaryText, fontSize = 12.sp, lineHeight = 18.sp)
            // The address row appears only when the text has non-whitespace characters, so "" or "
            // " hides it.
            if (lastFixAddress.value.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(Icons.Filled.Place, contentDescription = null, modifier = Modifier.size(14.dp), tint = accentRed)
                    Text(lastFixAddress.value, color = primaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Either signal is enough: a GPS_OFF status, or a false isLocationServicesEnabled
            // flag. For example, status ACTIVE with the flag false still shows this button.
            if (locationStatus.value == LocationStatus.GPS_OFF || !isLocationServicesEnabled.value) {
                TextButton(
                    onClick = {
                        try {
                            // Opens the system location-source settings screen. This click does
                            // not write isLocationServicesEnabled, so the button stays until that
                            // flag or the status changes.
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        } catch (e: Exception) {
                            // Any exception from startActivity, such as no activity resolving the
                            // intent, falls back to a long toast asking the user to turn location
                            // on by hand.
                            Toast.makeText(context, "Open Settings and turn on location.", Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier.padding(0.dp),
                    content = ActiveSOSTextButtonContent(accentRed),
                )
            }
            // Uses the same OR rule as the GPS button, here with PERMISSION_DENIED and
            // hasLocationPermission, so both recovery buttons can show at once.
            if (locationStatus.value == LocationStatus.PERMISSION_DENIED || !hasLocationPermission.value) {
                // Requests fine and coarse location in one launch. The resulting grant map goes to
                // the launcher's registered callback, and this click itself does not write
                // hasLocationPermission.
                TextButton(
                    onClick = {
                        locationLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    },
                    modifier = Modifier.padding(0.dp),
                    content = ActiveSOSPermissionButtonContent(accentRed),
                )
            }
            // This action row is shown for every status, and Modifier.weight(1f) on each of the
            // two buttons splits the width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Vibrates, asks the service to sync location immediately, then shows a toast. The
                // toast appears without waiting for any result from the sync call.
                OutlinedButton(
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        ValvofenEmergencyService.triggerLocationSync(context)
                        Toast.makeText(context, "Sending location.", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, accentRed),
                    content = ActiveSOSLocationButtonContent(accentRed),
                )
                // Toggles the shared pause flag in ValvofenEmergencyServiceState. The toast text
                // comes from isLocationPaused as read inside this click: a true reading gives
                // "Location resumed." and false gives "Location paused."
                OutlinedButton(
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        ValvofenEmergencyServiceState.toggleLocationDispatchPause()
                        Toast.makeText(
                            context,
                            if (isLocationPaused.value) "Location resumed." else "Location paused.",
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, secondaryText),
                    content = ActiveSOSPauseButtonContent(secondaryText, isLocationPaused),
                )
            }
        }
    }
}

/** Label of the "open GPS settings" button. */
internal fun ActiveSOSTextButtonContent(accentRed: Color): @Composable RowScope.() -> Unit = {
    Text("Turn on GPS", color = accentRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** Label of the "allow location" button. */
internal fun ActiveSOSPermissionButtonContent(accentRed: Color): @Composable RowScope.() -> Unit = {
    Text("Allow location", color = accentRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

/** Label of the "send location now" button. */
internal fun ActiveSOSLocationButtonContent(accentRed: Color): @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.LocationOn, contentDescription = null, modifier = Modifier.size(16.dp), tint = accentRed)
    Text("Send now", color = accentRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(start = 4.dp))
}

/** Label of the pause/resume button; it follows the paused flag. */
internal fun ActiveSOSPauseButtonContent(secondaryText: Color, isLocationPaused: State<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (isLocationPaused.value) "Resume" else "Pause", color = secondaryText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}
