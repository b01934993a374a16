/*
 * Renders the active-SOS panel: a contacts header, a status line, an optional repeat-interval
 * slider, a button that resends the SOS text, and one dial button per contact. Every input comes
 * through the constructor. The slider value, permission flag and location are Compose state
 * holders owned by the caller, so reading them during composition recomposes the panel when they
 * change. While dragging, the slider writes raw values; when the drag ends, saveRepeatInterval
 * normalizes the value and passes it to the view model. sendSos builds the message text and hands
 * it to the sendSmsToContacts callback, which does the actual sending.
 */
package com.valvofen.ai.ui.screens

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.SosDeliveryPolicy
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.ui.viewmodel.MainViewModel

/**
 * Keeps no state of its own. The slider and location values live in the caller's state objects, so
 * changes made here are visible to the caller, and changes made by the caller show up here.
 */
class ActiveSOSContent(
    private val contacts: List<Contact>,
    private val secondaryText: Color,
    private val model: MainViewModel?,
    private val accentRed: Color,
    private val context: Context,
    private val primaryText: Color,
    private val smsSliderSeconds: MutableFloatState,
    private val situationName: String,
    private val sendSmsToContacts: (String) -> Unit,
    private val hasLocationPermission: MutableState<Boolean>,
    private val currentLocation: MutableState<Location?>,
    private val formattedStartTime: String
) {

    /**
     * As a ColumnScope extension, this can only be called inside a Column content lambda. It still
     * lays its content out in its own padded inner Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 36dp circular badge drawn beside the bold title, with the secondary colour
                    // as its text colour.
                    Surface(
                        modifier = Modifier.size(36.dp),
                        shape = CircleShape,
                        color = Color(0xFFF3E7E2),
                    ) {
                        Text("Contacts", color = secondaryText)
                    }
                    Text("Contacts", color = primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = Color(0xFFE8F5E9),
                ) { }
            }

            // The text depends only on the contact count. With 3 contacts it reads "SMS alerts
            // started for 3 contacts. Call or send another alert below."
            Text(
                text = if (contacts.isEmpty()) "No contacts. Add one for SMS alerts." else "SMS alerts started for ${contacts.size} contacts. Call or send another alert below.",
                color = secondaryText,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )

            // The interval controls need the model, because saving writes to it. They also need at
            // least one contact, since otherwise there is no one to repeat the SMS to.
            if (model != null && contacts.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Repeat SMS", color = primaryText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF3E7E2)) {
                        // Shows the live slider value cut to whole seconds, so the label updates
                        // during a drag, before any normalization.
                        Text(
                            SosDeliveryPolicy.formatSmsInterval(smsSliderSeconds.floatValue.toInt()),
                            color = primaryText,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
                        )
                    }
                }
                // With steps = 37 the thumb snaps to 39 positions, splitting the min-to-max range
                // into 38 equal gaps.
                Slider(
                    value = smsSliderSeconds.floatValue,
                    onValueChange = { smsSliderSeconds.floatValue = it },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = SosDeliveryPolicy.SMS_MIN_INTERVAL_SECONDS.toFloat()..SosDeliveryPolicy.SMS_MAX_INTERVAL_SECONDS.toFloat(),
                    steps = 37,
                    // The interval is normalized and saved only once the drag ends
                    onValueChangeFinished = {
                        saveRepeatInterval(model, context, smsSliderSeconds)
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = accentRed,
                            activeTrackColor = accentRed,
                            inactiveTrackColor = Color(0xFFE2D3CF)
                    )
                )
                Text("Drag to set the next SMS gap.", color = secondaryText, fontSize = 11.sp)
            }

            // Without contacts, neither the resend button nor any call buttons are shown; only the
            // status text tells the user to add one.
            if (contacts.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // Resends the SOS message on demand. It is separate from the repeating
                    // interval set by the slider above.
                    OutlinedButton(
                        onClick = {
                            sendSos(
                                context,
                                sendSmsToContacts,
                                contacts,
                                hasLocationPermission,
                                currentLocation,
                                situationName,
                                formattedStartTime
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp),
                        shape = RoundedCornerShape(21.dp),
                        border = BorderStroke(1.dp, Color(0xFFD0BCB4)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryText),
                    ) {
                        Text("Repeat SMS")
                    }
                    // One full-width call button per contact, in list order, each labelled with
                    // the contact's name.
                    contacts.forEach { contact ->
                        Button(
                            onClick = {
                                com.valvofen.ai.ui.theme.HapticHelper.vibrateCheckIn(context)
                                try {
                                    // ACTION_DIAL only opens the dialer with the number filled in.
                                    // The user still places the call, so no call permission is
                                    // needed. The phone string goes into the tel: URI as stored.
                                    val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${contact.phone}"))
                                    // startActivity throws if no app can handle the intent. The
                                    // catch turns that into a short toast instead of a crash.
                                    context.startActivity(callIntent)
                                } catch (_: Exception) {
                                    Toast.makeText(context, "Phone app unavailable.", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(42.dp),
                            shape = RoundedCornerShape(21.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = accentRed, contentColor = Color.White),
                        ) {
                            Text(contact.name)
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The raw value is normalized first. That value is written back into the
     * slider state so the thumb and label match what is stored, then it is persisted through the
     * model. The toast reports the normalized value, not the raw drag position.
     */
    private fun saveRepeatInterval(model: MainViewModel, context: Context, smsSliderSeconds: MutableFloatState) {
        val selectedSeconds = SosDeliveryPolicy.normalizeSmsIntervalSeconds(smsSliderSeconds.floatValue.toInt())
        smsSliderSeconds.floatValue = selectedSeconds.toFloat()
        model.setSmsRepeatIntervalSeconds(selectedSeconds)
        Toast.makeText(
            context,
            "SMS repeats every ${SosDeliveryPolicy.formatSmsInterval(selectedSeconds)}.",
            Toast.LENGTH_SHORT,
        ).show()
    }

    private fun sendSos(
        context: Context,
        sendSmsToContacts: (String) -> Unit,
        contacts: List<Contact>,
        hasLocationPermission: MutableState<Boolean>,
        currentLocation: MutableState<Location?>,
        situationName: String,
        formattedStartTime: String
    ) {
        // The vibration fires before the message is built, so the user feels the press even if
        // sending is slow.
        com.valvofen.ai.ui.theme.HapticHelper.vibrateCheckIn(context)
        // A location line is added only when permission is granted and a fix is present. For
        // example, latitude 48.1 and longitude 11.5 give a link ending in q=48.1,11.5. Otherwise
        // the value is an empty string.
        val locationStr = if (hasLocationPermission.value && currentLocation.value != null) {
            "My location: https://maps.google.com/?q=${currentLocation.value!!.latitude},${currentLocation.value!!.longitude}"
        } else ""

        // The message lines are, in order: header, situation, request, optional location, and the
        // start time. The start time is always last and has no trailing newline.
        val msg = buildString {
            append("🚨 VALVOFEN SOS UPDATE 🚨\n")
            append("I am in danger ('$situationName').\n")
            append("Please check on me immediately!\n")
            // Skips the empty location string, so the message has no blank line when there is no
            // location.
            if (locationStr.isNotBlank()) append("$locationStr\n")
            append("Time: $formattedStartTime")
        }
        // Sending is delegated to the callback, and nothing here checks whether it succeeded.
        sendSmsToContacts(msg)
        // The count is taken from the contact list, not from any sending result, which is why the
        // toast says "requested".
        Toast.makeText(context, "SMS requested for ${contacts.size} contacts.", Toast.LENGTH_SHORT).show()
    }
}
