/*
 * Draws a row of three equal-width tappable cards for a police station, a hospital and a women's
 * help centre, each labelled from the location permission and current location. The caller owns
 * the MutableState parameters: userLocation and isPermissionGranted are only read here, and
 * activeMapSim is only written. A tap gives haptic feedback, then takes one of three paths: ask
 * for location permission, write the place name into activeMapSim, or show a toast while the
 * location is still null. Each card's inner layout is drawn by a separate composable that gets the
 * computed label and the colours.
 */
package com.valvofen.ai.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valvofen.ai.ui.theme.HapticHelper

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list item's content.
 */
@Composable
fun LazyItemScope.RightsScreenItem(
    userLocation: MutableState<android.location.Location?>,
    isPermissionGranted: MutableState<Boolean>,
    context: android.content.Context,
    permissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    LightOutline: androidx.compose.ui.graphics.Color,
    activeMapSim: MutableState<String?>,
    LightPrimary: androidx.compose.ui.graphics.Color,
    HighlightGreen: androidx.compose.ui.graphics.Color,
    LightSecondary: androidx.compose.ui.graphics.Color,
    HighlightGreenText: androidx.compose.ui.graphics.Color,
    LightOnSurfaceVariant: androidx.compose.ui.graphics.Color
) {
    // Reading userLocation.value during composition makes this composable recompose when the
    // location changes, so both the labels and the keyed click handlers are rebuilt.
    val loc = userLocation.value
    // Permission is checked first: without it the label is "Locked" even if a location is already
    // known, and with permission but a null location it is "Locating…". The other two labels use
    // the same rule.
    val policeDistanceText = if (!isPermissionGranted.value) {
        "Locked"
    } else if (loc != null) {
        "Find Nearby"
    } else {
        "Locating…"
    }
    val hospitalDistanceText = if (!isPermissionGranted.value) {
        "Locked"
    } else if (loc != null) {
        "Find Nearby"
    } else {
        "Locating…"
    }
    val womenCentreDistanceText = if (!isPermissionGranted.value) {
        "Locked"
    } else if (loc != null) {
        "Find Nearby"
    } else {
        "Locating…"
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // loc is a remember key because the lambda captures it. Without that key, a handler built
        // while loc was null would keep showing the toast after the fix arrives.
        // isPermissionGranted is read through .value at tap time, so it needs no key.
        val onPoliceClick = remember(context, permissionLauncher, loc) {
            {
                HapticHelper.vibrateCheckIn(context)
                if (!isPermissionGranted.value) {
                    // Asks for fine and coarse location together. The result goes to the
                    // launcher's callback, which the caller supplies; nothing here updates
                    // isPermissionGranted.
                    permissionLauncher.launch(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                } else if (loc != null) {
                    // The tapped place reaches other code only as this text in activeMapSim, so
                    // changing the literal changes what readers of that state receive.
                    activeMapSim.value = "Police Station"
                } else {
                    Toast.makeText(context, "Waiting for GPS coordinates...", Toast.LENGTH_SHORT).show()
                }
                 }
        }
        // weight(1f) on all three cards splits the row width evenly after the two 10dp gaps. For
        // example, a 340dp row gives (340 - 20) / 3 ≈ 106.7dp per card.
        Card(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onPoliceClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            border = BorderStroke(1.dp, LightOutline)
        ) {
            // Gets the permission state object as well as the already computed label, so the
            // content can also react to permission on its own.
            PoliceCardContent(
                LightPrimary,
                HighlightGreen,
                LightSecondary,
                isPermissionGranted,
                policeDistanceText,
                HighlightGreenText,
                LightOnSurfaceVariant
            )
        }
        // Same three-way tap logic as the police card; only the name written to activeMapSim
        // differs.
        val onHospitalClick = remember(context, permissionLauncher, loc) {
            {
                HapticHelper.vibrateCheckIn(context)
                if (!isPermissionGranted.value) {
                    permissionLauncher.launch(
                        arrayOf(
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                } else if (loc != null) {
                    activeMapSim.value = "Emergency Hospital"
                } else {
                    Toast.makeText(context, "Waiting for GPS coordinates...", Toast.LENGTH_SHORT).show()
                }
                    }
        }
        Card(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onHospitalClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            border = BorderStroke(1.dp, LightOutline)
        ) {
            HospitalCardContent(
                LightPrimary,
                HighlightGreen,
                LightSecondary,
                isPermissionGranted,
                hospitalDistanceText,
                HighlightGreenText,
                LightOnSurfaceVariant
            )
        }
        // Same keys and branches as the other two handlers, so this card also updates once a
        // location arrives.
        val onWomenCentreClick =
            remember(context, permissionLauncher, loc) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    if (!isPermissionGranted.value) {
                        permissionLauncher.launch(
                            arrayOf(
                                android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    } else if (loc != null) {
                        // The longest of the three names written to activeMapSim; any code
                        // comparing the value must match this exact text.
                        activeMapSim.value =
                            "Sakhi One Stop & Women Helpline Centre"
                    } else {
                        Toast.makeText(context, "Waiting for GPS coordinates...", Toast.LENGTH_SHORT).show()
                    }
                            }
        }
        // Last of the three weighted cards, with the same shape, white container and outline as
        // the others so the row looks uniform.
        Card(
            modifier = Modifier
                .weight(1f)
                .clickable(onClick = onWomenCentreClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            border = BorderStroke(1.dp, LightOutline)
        ) {
            WomenCentreCardContent(
                LightPrimary,
                HighlightGreen,
                LightSecondary,
                isPermissionGranted,
                womenCentreDistanceText,
                HighlightGreenText,
                LightOnSurfaceVariant
            )
        }
    }
}
