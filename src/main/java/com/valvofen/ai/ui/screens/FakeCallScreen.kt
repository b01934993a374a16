/*
 * Draws a simulated in-call screen showing a caller name, a number and a running call timer, with
 * an "End call" button at the bottom. The timer is a remembered counter that a coroutine advances
 * once per second, and each change recomposes the screen so the counter is reformatted as mm:ss.
 * The four control buttons come from FakeCallControl and only display an icon and a label. The
 * only action is the end button, which hands control back to the caller through onEndCall.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * callerName and callerPhone are shown as given, and the phone text is prefixed with "Mobile ".
 * The screen never navigates by itself; leaving it is up to whatever onEndCall does.
 */
@Composable
fun FakeCallScreen(
    callerName: String = "Police",
    callerPhone: String = "112",
    onEndCall: () -> Unit
) {
    // The counter is remembered only while this screen stays in composition, so each new entry
    // starts again at 00:00.
    var callDurationSeconds by remember { mutableIntStateOf(0) }

    // Timer, stops at 59:59
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this loop once per entry and cancels it when the screen
        // leaves composition. Each pass checks the limit before waiting, so at 3598 it waits,
        // steps to 3599 (59:59) and then stops.
        while (callDurationSeconds < 3599) {
            delay(1000)
            callDurationSeconds++
        }
    }

    val totalSeconds = callDurationSeconds
    // The loop caps the counter at 3599, so 3599 / 60 gives at most 59 and the coercion never
    // changes the shown value. For example, 125 seconds gives 2 minutes and 5 seconds, shown as
    // "02:05".
    val minutes = (totalSeconds / 60).coerceAtMost(59)
    val seconds = totalSeconds % 60
    val formattedTime = String.format("%02d:%02d", minutes, seconds)

    // SpaceBetween pushes the caller details to the top and the control panel to the bottom. The
    // system bar insets are applied before the fixed padding, so the text stays clear of the
    // status and navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1C1F2B))
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(top = 64.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Top Section
        Column(
            modifier = Modifier.padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Connected Label
            Text(
                text = "Connected",
                color = Color(0xFFD4D7E5),
                fontSize = 18.sp
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Caller Name
            Text(
                text = callerName,
                color = Color(0xFFF4F5FC),
                fontSize = 36.sp,
                fontWeight = FontWeight.Normal
            )

            Spacer(modifier = Modifier.height(4.dp))

            // Phone Number
            Text(
                text = "Mobile $callerPhone",
                color = Color(0xFFC5C8D6),
                fontSize = 20.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Duration Counter
            Text(
                text = formattedTime,
                color = Color(0xFFD4D7E5),
                fontSize = 16.sp
            )
        }

        // Bottom Panel
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 32.dp, topEnd = 32.dp),
            color = Color(0xFF2A2E3B)
        ) {
            // spacedBy puts 22dp between the controls row, the disclaimer and the end button, with
            // no spacers needed.
            Column(
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(22.dp)
            ) {
                // Controls Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    // Keypad
                    FakeCallControl(icon = Icons.Default.Dialpad, label = "Keypad")
                    // Mute
                    FakeCallControl(icon = Icons.Default.MicOff, label = "Mute")
                    // Speaker
                    FakeCallControl(icon = Icons.Default.VolumeUp, label = "Speaker")
                    // More
                    FakeCallControl(icon = Icons.Default.MoreVert, label = "More")
                }

                // Simulated Call Disclaimer
                Text(
                    text = "Visual only. It does not make a real call.",
                    color = Color(0xFFC7CAD7),
                    fontSize = 13.sp
                )

                // End Call Button
                Button(
                    onClick = onEndCall,
                    modifier = Modifier
                        .fillMaxWidth(0.48f)
                        .height(66.dp)
                        .testTag("fake_call_end_button"),
                    shape = RoundedCornerShape(32.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF0645B),
                        contentColor = Color(0xFF171820)
                    )
                ) {
                    // The button's testTag "fake_call_end_button" lets UI tests find it, and a
                    // click passes straight to onEndCall without changing any state here.
                    Text(text = "End call")
                }
            }
        }
    }
}

/**
 * Draws one control as a round icon tile above a text label. It has no click handler, so tapping
 * it does nothing.
 */
@Composable
private fun FakeCallControl(icon: ImageVector, label: String) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // A 58dp square with a 28dp corner radius comes out almost circular.
        Surface(
            modifier = Modifier.size(58.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color(0xFF131722)
        ) {
            Box(contentAlignment = Alignment.Center) {
                // contentDescription is null, so accessibility services read only the label Text
                // below the icon.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(27.dp),
                    tint = Color(0xFFE5E7F2)
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = label,
            color = Color(0xFFD7D9E5),
            fontSize = 13.sp
        )
    }
}
