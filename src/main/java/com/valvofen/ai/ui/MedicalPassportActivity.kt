/*
 * Reads the saved medical text once in onCreate, derives the blood group from it, and shows both
 * in a scrollable Compose screen. Both values are captured before setContent, so an edit made
 * elsewhere shows up only when the activity is created again. A null blood group is shown as "Not
 * recorded", and blank medical text is replaced by a prompt to add it in Settings. The screen
 * keeps no state of its own, and its back button only closes it.
 */
package com.valvofen.ai.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.ui.viewmodel.PortabilityProfile

/**
 * Offline medical passport, opened from the blood-group chip of the Rights page. It shows the
 * medical information kept in Settings (SessionManager.medicalInfo) and the blood group read from it.
 */
class MedicalPassportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This lets the content draw behind the system bars. The systemBarsPadding below keeps the
        // text clear of them.
        enableEdgeToEdge()
        // Read once, on the main thread, from a SessionManager built on this activity.
        val medicalInfo = SessionManager(this).medicalInfo
        // The blood group comes only from the medical text. A null result is later shown as "Not
        // recorded".
        val bloodGroup = PortabilityProfile(medicalInfo).getDecryptedBloodGroup()

        // Rights page palette
        val background = Color(0xFFF7EFE5)
        val primary = Color(0xFF3D2314)
        val secondary = Color(0xFFC78473)
        val onSurfaceVariant = Color(0xFF6E564E)
        val outline = Color(0xFFDFD1C4)

        // The composition reads the two captured values and holds no state. A configuration change
        // re-runs onCreate and so reads them again.
        setContent {
            MaterialTheme {
                // Modifier order matters here. The background comes before systemBarsPadding so
                // the colour also fills behind the bars, and the padding comes after
                // verticalScroll so it scrolls with the content.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(background)
                        .systemBarsPadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // finish() simply returns to whatever screen opened the passport.
                    IconButton(onClick = { finish() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = primary)
                    }
                    Text(
                        text = "OFFLINE MEDICAL PASSPORT",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = secondary,
                        letterSpacing = 1.5.sp
                    )
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, outline)
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Blood group", fontSize = 12.sp, color = onSurfaceVariant)
                            // The test tag lets UI tests find the blood group text.
                            Text(
                                text = bloodGroup ?: "Not recorded",
                                fontSize = 40.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif,
                                color = primary,
                                modifier = Modifier.testTag("passport_blood_group")
                            )
                        }
                    }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        border = BorderStroke(1.dp, outline)
                    ) {
                        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                text = "Medical information",
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif,
                                color = primary
                            )
                            // ifBlank treats whitespace-only text as empty too, so "  " also shows
                            // the Settings prompt.
                            Text(
                                text = medicalInfo.ifBlank { "No medical information saved. Add it in Settings." },
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                color = onSurfaceVariant,
                                modifier = Modifier.testTag("passport_medical_info")
                            )
                        }
                    }
                    // This footer is static text and is shown whatever the stored values are.
                    Text(
                        text = "Stored on this device and shown without a connection. Show it to responders.",
                        fontSize = 12.sp,
                        color = onSurfaceVariant
                    )
                }
            }
        }
    }
}
