/*
 * Renders the bold serif "Helplines" heading in the caller's primary color as an item of a lazy
 * list; LazyItemScope limits calls to item content, and 8dp top with 4dp bottom padding separates
 * it from neighbouring items.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.HelplinesHeader(lightPrimary: Color) {
    Text(
        text = "Helplines",
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        color = lightPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif
    )
}
