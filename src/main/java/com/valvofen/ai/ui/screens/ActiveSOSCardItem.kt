/*
 * Renders one lazy-list card that shows when an active SOS started, with the start time on the
 * left and a red warning icon on the right. The caller supplies every color and passes the start
 * time already formatted as a string, so the card only lays out what it is given. As an extension
 * on LazyItemScope, it can only be called inside a lazy list item block.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ActiveSOSCardItem(
    cardBg: Color,
    accentRed: Color,
    secondaryText: Color,
    formattedStartTime: String,
    primaryText: Color
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = cardBg)
    ) {
        // SpaceBetween pushes the text column to the left edge and the icon to the right edge;
        // CenterVertically keeps the 32 dp icon centered against the two stacked text lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Started",
                    color = secondaryText,
                    fontSize = 12.sp
                )
                Text(
                    text = formattedStartTime,
                    color = primaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // With a null contentDescription, accessibility services skip the icon, so the
            // "Started" text carries the card's meaning.
            Icon(
                imageVector = Icons.Default.Warning,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = accentRed
            )
        }
    }
}
