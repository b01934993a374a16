/*
 * Renders a permissions card with a header counting ungranted permissions and four tappable pills
 * for location, microphone, camera and notifications. Each pill's tap either starts a runtime
 * permission request through a caller-supplied launcher or, once granted, opens this app's system
 * settings page. The four allowed flags are MutableState values owned by the caller, and nothing
 * here writes them, so the pills and the count change only when outside code updates those flags.
 * The header reports its on-screen bounds to the guided tour only while the tour's target is
 * "permissions", and PermissionPebbleButton draws each pill in colors chosen by its allowed flag.
 */
package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ui.components.captureGuidedTourBounds
import com.valvofen.ai.ui.theme.HapticHelper

/**
 * Holds the caller's permission flags, the context used for toasts, haptics and settings
 * navigation, and four result launchers. The location launcher takes an array of permissions and
 * yields a map of results, while the other three each take a single permission string and yield
 * one Boolean.
 */
internal class PermissionsCardContent(
    private val guidedTourTarget: String?,
    private val onGuidedTourTargetBounds: (String, Rect) -> Unit,
    private val locationAllowed: MutableState<Boolean>,
    private val micAllowed: MutableState<Boolean>,
    private val cameraAllowed: MutableState<Boolean>,
    private val alertsAllowed: MutableState<Boolean>,
    private val context: android.content.Context,
    private val locationLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val micLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val cameraLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val alertsLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>
) {
    /**
     * Declared as a ColumnScope extension, so callers must invoke it from inside a Column's
     * content with this instance in scope. Reading each flag's value during composition makes this
     * recompose whenever the caller changes a flag.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (guidedTourTarget == "permissions") {
                            Modifier.captureGuidedTourBounds("permissions", onGuidedTourTargetBounds)
                        } else {
                            Modifier
                        }
                    )
                    .testTag("permissions_guide_header"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Order here does not matter, because only the false entries are counted.
                val allPermissions = listOf(
                    locationAllowed.value,
                    micAllowed.value,
                    cameraAllowed.value,
                    alertsAllowed.value
                )
                // Ranges from 0 to 4. For example, with location and camera granted but mic and
                // alerts not, two entries are false and the badge reads "2 pending".
                val pendingCount = allPermissions.count { !it }

                Text(
                    text = "Permissions",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )

                // The weighted spacer takes all leftover width in the Row, pushing the pending
                // badge to the trailing edge.
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon has no content description, so screen readers rely on the adjacent
                    // pending text.
                    Icon(
                        imageVector = Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = "$pendingCount pending",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp
                    )
                }
            }


            // Every pill below gets weight(1f), so the four split this row's width equally, and
            // top alignment keeps them level if their heights differ.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // 1. Location Pebble
                PermissionPebbleButton(
                    label = "Location",
                    status = if (locationAllowed.value) "Allowed" else "Not Allowed",
                    icon = Icons.Default.LocationOn,
                    allowed = locationAllowed.value,
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        if (!locationAllowed.value) {
                            // Fine and coarse location are requested together in one dialog, and
                            // the per-permission result map goes to the caller's launcher
                            // callback.
                            locationLauncher.launch(
                                arrayOf(
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                )
                            )
                            // This toast appears immediately after launching, before the user has
                            // answered the permission dialog.
                            Toast.makeText(context, "Requesting Location Permission...", Toast.LENGTH_SHORT).show()
                        } else {
                            // A granted pill cannot be re-requested, so the tap opens the app
                            // details screen, where the user can change the permission.
                            try {
                                context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    // The "package:" scheme with this app's package name points
                                    // the settings screen at this app rather than a general list.
                                    data = Uri.parse("package:${context.packageName}")
                                })
                                Toast.makeText(context, "Opening Settings to manage Location...", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                // Any exception from starting the activity, such as no activity
                                // handling the intent, falls back to a toast asking the user to go
                                // to Settings.
                                Toast.makeText(context, "Please configure Location in Android Settings.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                )


                // 2. Microphone Pebble
                PermissionPebbleButton(
                    label = "Mic",
                    status = if (micAllowed.value) "Allowed" else "Not Allowed",
                    icon = Icons.Default.Mic,
                    allowed = micAllowed.value,
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        if (!micAllowed.value) {
                            // Uses the single-permission launcher, so the caller's callback
                            // receives one Boolean for RECORD_AUDIO.
                            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                            Toast.makeText(context, "Requesting Microphone Permission...", Toast.LENGTH_SHORT).show()
                        } else {
                            try {
                                // Same settings route as the location pill, with only the toast
                                // text differing.
                                context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:${context.packageName}")
                                })
                                Toast.makeText(context, "Opening Settings to manage Microphone...", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(context, "Please configure Microphone in Android Settings.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                )

                // 3. Camera Pebble
                PermissionPebbleButton(
                    label = "Camera",
                    status = if (cameraAllowed.value) "Allowed" else "Not Allowed",
                    icon = Icons.Default.CameraAlt,
                    allowed = cameraAllowed.value,
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        if (!cameraAllowed.value) {
                            // Requests only CAMERA, and the result reaches the caller through the
                            // launcher's Boolean callback.
                            cameraLauncher.launch(Manifest.permission.CAMERA)
                            Toast.makeText(context, "Requesting Camera Permission...", Toast.LENGTH_SHORT).show()
                        } else {
                            try {
                                // Same settings fallback as the other pills, and a launch failure
                                // is shown as a toast instead of propagating.
                                context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:${context.packageName}")
                                })
                                Toast.makeText(context, "Opening Settings to manage Camera...", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(context, "Please configure Camera in Android Settings.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                )

                // 4. Alerts Pebble
                PermissionPebbleButton(
                    label = "Alerts",
                    status = if (alertsAllowed.value) "Allowed" else "Not Allowed",
                    icon = Icons.Default.Notifications,
                    allowed = alertsAllowed.value,
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        if (!alertsAllowed.value) {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33
                            // (TIRAMISU), so no request is launched on older versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                alertsLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                Toast.makeText(context, "Notifications are automatically enabled on this Android version.", Toast.LENGTH_SHORT).show()
                            }
                            // This runs after either branch, so on versions below API 33 it is
                            // queued after the "automatically enabled" toast.
                            Toast.makeText(context, "Requesting Alerts Permission...", Toast.LENGTH_SHORT).show()
                        } else {
                            try {
                                // Even for notifications, the tap opens the general app details
                                // screen rather than a notification-specific settings page.
                                context.startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                    data = Uri.parse("package:${context.packageName}")
                                })
                                Toast.makeText(context, "Opening Settings to manage Notifications...", Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                Toast.makeText(context, "Please configure Notifications in Android Settings.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/** One permission pill: its icon, name and whether it is allowed. */
@Composable
private fun PermissionPebbleButton(
    label: String,
    status: String,
    icon: ImageVector,
    allowed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One content color is shared by both text lines, while the icon gets its own tint below, so
    // the label and status match each other but not the icon.
    val contentColor = if (allowed) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer
    // Passing onClick to Surface makes the whole rounded pill the touch target. The container
    // color switches between primaryContainer and errorContainer on the allowed flag alone, since
    // the status text is not consulted.
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = if (allowed) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
    ) {
        // The narrow 4dp horizontal padding leaves room for four equal pills in one row.
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative, with no content description, and its tint switches between
            // primary and error to match the pill's state.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (allowed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            // The label is limited to one line so a long name cannot push the pill taller.
            Text(
                text = label,
                color = contentColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // The status text has no line limit, so "Not Allowed" may wrap in a narrow pill, and
            // centering keeps the wrapped lines under the icon.
            Text(
                text = status,
                color = contentColor,
                fontSize = 9.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
