/*
 * Lays out one helpline as a card body: the number in large serif type with a small call icon on
 * the same row, then the title and a short description beneath it. The card has no background,
 * click handling or colors of its own; the caller passes both colors in.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on ColumnScope, so it can only be called inside a Column's content lambda.
 */
@Composable
fun ColumnScope.HelplineCard(
    helpline: RightsHelpline,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    // fillMaxSize with SpaceBetween pins the number row to the top and the text block to the
    // bottom of whatever height the parent gives; padding comes after filling, so content sits
    // 12dp inside the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        // SpaceBetween pushes the 16dp icon to the row's right end, away from the number, and
        // CenterVertically lines it up with the taller 20sp text.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = helpline.number,
                color = lightPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Serif
            )
            Icon(
                imageVector = Icons.Default.Call,
                contentDescription = "Dial Helpline",
                modifier = Modifier.size(16.dp),
                tint = lightOnSurfaceVariant
            )
        }

        // Name and Description directly under number
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A single line stops a long title from pushing the description further down.
            Text(
                text = helpline.title,
                color = lightPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            // Three lines at 13sp line height cap the description at about 39sp tall, so longer
            // text is cut off rather than growing the card.
            Text(
                text = helpline.description,
                color = lightOnSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 3,
                lineHeight = 13.sp
            )
        }
    }
}
