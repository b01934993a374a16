/*
 * Renders the "Near you" header of a lazy list item and picks one of three states from two
 * caller-owned MutableState values. With permission granted and a Location present, it shows
 * coordinates. With permission granted and no Location yet, it shows a small spinner. Without
 * permission, it shows a tappable prompt that vibrates and asks for location access through the
 * passed-in launcher. Reading each .value during composition makes this item recompose when the
 * caller changes those states, and the composable itself never writes either of them.
 */
package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Context
import android.location.Location
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ui.theme.HapticHelper
import java.util.Locale

@Composable
internal fun LazyItemScope.RightsScreenItemContent(
    lightPrimary: Color,
    lightOnSurfaceVariant: Color,
    isPermissionGranted: MutableState<Boolean>,
    userLocation: MutableState<Location?>,
    lightSecondary: Color,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    Spacer(modifier = Modifier.height(10.dp))
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Near you",
            color = lightPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        // Permission is checked before location, so a non-null location left over while permission
        // is false still shows the prompt rather than coordinates.
        if (isPermissionGranted.value) {
            val location = userLocation.value
            if (location != null) {
                // Locale.US keeps a period as the decimal separator on every device locale, and
                // %.4f rounds each value to four decimals, so latitude 48.858370 prints as
                // "48.8584".
                Text(
                    text = String.format(Locale.US, "From %.4f, %.4f (GPS Location)", location.latitude, location.longitude),
                    color = lightOnSurfaceVariant,
                    fontSize = 12.sp
                )
            } else {
                // This row stays on screen for as long as userLocation holds null, because nothing
                // here times out or retries.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(12.dp),
                        color = lightSecondary,
                        strokeWidth = 1.5.dp
                    )
                    Text(
                        text = "Retrieving GPS location...",
                        color = lightOnSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Location permission disabled.", color = Color(0xFFC78473), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Placing clickable before padding puts the 2dp vertical padding inside the tap
                // area, which slightly enlarges the touch target.
                Text(
                    text = "Tap here to grant GPS permission",
                    color = lightSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            HapticHelper.vibrateCheckIn(context)
                            // Fine and coarse access are requested together, and the result map
                            // goes to the launcher's callback rather than to this code, so the
                            // displayed state changes only when the caller updates
                            // isPermissionGranted. Every tap starts a new request.
                            permissionLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                        }
                        .padding(vertical = 2.dp)
                )
            }
        }
    }
}
