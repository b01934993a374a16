/*
 * Draws one lazy list row with two equal-width labelled text fields, one for age and one for
 * height, each bound to a caller-owned MutableState string. Each field shows whatever its state
 * holds and filters every edit in its change callback, so a rejected keystroke leaves the state,
 * and the shown text, unchanged. The colour values passed to the constructor style both fields the
 * same way. The two top-level placeholder composables supply each field's hint text.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lazy list item holding the side-by-side age and height inputs of the new observation form.
internal class ObservationAgeHeightItem(
    private val textColorDark: Color,
    private val inputBgColor: Color,
    private val primaryTerracotta: Color,
    private val borderLightColor: Color,
    private val ageState: MutableState<String>,
    private val textMuted: Color,
    private val heightState: MutableState<String>
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called where that receiver is in
     * scope, such as inside a lazy list item's content block.
     */
    @Composable
    public operator fun LazyItemScope.invoke() {
            // Top alignment keeps the two labels level even if the columns end up with different
            // heights.
            Row(
                Modifier.fillMaxWidth(), 
                Arrangement.spacedBy(12.dp), 
                Alignment.Top
            ) {
            // Both columns use weight(1f), so they split the width left after the 12dp gap evenly:
            // a 360dp row gives each column (360 − 12) / 2 = 174dp.
            Column(
                Modifier.weight(1f), 
                Arrangement.Top, 
                Alignment.Start
            ) {
                Text(
                    "Approx age", 
                    Modifier.padding(bottom = 6.dp), 
                    textColorDark, 
                    12.sp, 
                    fontWeight = FontWeight.Bold
                )
                // The callback is wrapped in remember with no keys, so the same lambda instance is
                // reused across recompositions.
                OutlinedTextField(
                    value = ageState.value,
                    // Accepts at most 10 letters, digits or spaces
                    onValueChange = remember<(String) -> Unit> {
                        {
                            // The empty string passes, because its length is 0 and all() on no
                            // characters is true, so the field can be cleared. For example, "25
                            // yrs" is accepted, but "25.5" is rejected because '.' is neither a
                            // letter, a digit nor whitespace.
                            if (it.length <= 10 && it.all { char -> char.isLetterOrDigit() || char.isWhitespace() }) {
                                // State is written only for accepted input, so a rejected edit
                                // leaves the old text showing.
                                ageState.value = it
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("suspect_age_field"),
                    placeholder = { agePlaceholder(textMuted) },
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textColorDark,
                        unfocusedTextColor = textColorDark,
                        focusedContainerColor = inputBgColor,
                        unfocusedContainerColor = inputBgColor,
                        focusedBorderColor = primaryTerracotta,
                        unfocusedBorderColor = borderLightColor
                    )
                )
            }
            Column(
                Modifier.weight(1f), 
                Arrangement.Top, 
                Alignment.Start
            ) {
                Text(
                    "Height (cm)", 
                    Modifier.padding(bottom = 6.dp), 
                    textColorDark, 
                    12.sp, 
                    fontWeight = FontWeight.Bold
                )
                OutlinedTextField(
                    value = heightState.value,
                    // Accepts at most 5 digits
                    onValueChange = remember<(String) -> Unit> {
                        {
                            // Here "170" is accepted, while "170cm" and "-5" are rejected. There
                            // is no range check, so "99999" passes, and an empty string passes as
                            // well, which lets the field be cleared.
                            if (it.length <= 5 && it.all { char -> char.isDigit() }) {
                                heightState.value = it
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("suspect_height_field"),
                    placeholder = { heightPlaceholder(textMuted) },
                    shape = RoundedCornerShape(12.dp),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textColorDark,
                        unfocusedTextColor = textColorDark,
                        focusedContainerColor = inputBgColor,
                        unfocusedContainerColor = inputBgColor,
                        focusedBorderColor = primaryTerracotta,
                        unfocusedBorderColor = borderLightColor
                    )
                )
            }
        }
    }
}

/**
 * This is the hint the age field draws while its value is empty, in the muted colour at 13sp.
 */
@Composable
internal fun agePlaceholder(textMuted: Color) {
    Text("e.g. 25", color = textMuted, fontSize = 13.sp)
}

/**
 * This is the matching hint for the height field, styled the same way as the age hint.
 */
@Composable
internal fun heightPlaceholder(textMuted: Color) {
    Text("e.g. 170", color = textMuted, fontSize = 13.sp)
}
