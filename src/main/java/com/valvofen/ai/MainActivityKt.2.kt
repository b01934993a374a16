package com.valvofen.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val notePlaceholder: @Composable () -> Unit = { Text("Write a note... just start typing.", color = Color(0xFF98A2B3), fontSize = 18.sp, lineHeight = 28.sp) }

// A plain notes screen; typing the safe word into the note unlocks the app.
@Composable
fun DecoyDisguiseScreen(disguiseMode: String, safeWord: String, onUnlock: () -> Unit) {
    // Held only with remember, so the note is lost when this screen leaves composition or the
    // activity is recreated.
    var noteText by remember { mutableStateOf("") }
    // Uppercasing here and on the input makes the match case-insensitive, and trim drops stray
    // spaces: " help " becomes "HELP", which matches the note "please Help me".
    val cleanSafeWord = safeWord.uppercase().trim()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFFBEB))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Quick Notes",
                    color = Color(0xFF78350F),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

        }

        HorizontalDivider(thickness = 1.dp, color = Color(0xFFFDE68A))
        Spacer(Modifier.height(12.dp))

        // Keyed on the safe word and callback so the handler is rebuilt when either changes
        // instead of matching a stale word.
        val onNoteChanged = remember(cleanSafeWord, onUnlock) {
            { input: String ->
                noteText = input
                // Without the empty check, an empty safe word would unlock on any keystroke,
                // because every string contains the empty string.
                if (cleanSafeWord.isNotEmpty() && input.uppercase().contains(cleanSafeWord)) {
                    onUnlock()
                }
            }
        }

        OutlinedTextField(
            value = noteText,
            onValueChange = onNoteChanged,
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
            placeholder = notePlaceholder,
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedTextColor = Color(0xFF451A03),
                focusedTextColor = Color(0xFF451A03),
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )

    }
}
