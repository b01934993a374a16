/*
 * Shows a small bold "Status" heading in the caller's secondary color as a lazy list item; the 1
 * sp letter spacing sets it apart from ordinary body text.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ActiveSOSStatusItem(
    secondaryText: Color
) {
    Text(
        text = "Status",
        color = secondaryText,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp
    )
}
