/*
 * Draws a column of how-alerts-work steps: a thin divider, one icon-and-text row for each entry of
 * a fixed list, then a yellow note card about SMS charges. The class keeps two colours from its
 * creator, used to tint the step icons and step text. Calling the instance inside a composition
 * draws everything. The note card's text comes from the private composable at the end of this
 * file.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PhonelinkRing
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Sms
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the icons and step text take these two colours; the divider, card background and note text
 * use hard-coded colours.
 */
internal class AnimatedStepsContent(
		private val lightSecondary: Color,
		private val lightOnSurfaceVariant: Color,
	) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function, for
     * example content(scope).
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
				Column(
				    modifier = Modifier.fillMaxWidth(),
				    verticalArrangement = Arrangement.spacedBy(10.dp),
				) {
				    // This half-dp divider is the column's first child, so it separates the steps
				    // from whatever is placed above this content.
				    HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE8D7D3))
				    
				    // Icon and text for each step shown in the list
				    val steps = listOf(
				        Icons.Outlined.PersonAdd to "Add people you trust. All receive alerts together.",
				        Icons.Outlined.Sms to "SMS uses your cellular connection, not mobile data.",
				        Icons.Outlined.Place to "Alerts include a Google Maps link and incident type.",
				        Icons.Outlined.PhonelinkRing to "Contacts can receive alerts on any phone."
				    )
				    
				    // Each Pair is split into its icon and text, and the rows appear in list
				    // order.
				    for ((icon, text) in steps) {
				        Row(
				            modifier = Modifier.fillMaxWidth(),
				            horizontalArrangement = Arrangement.spacedBy(10.dp),
				            verticalAlignment = Alignment.Top,
				        ) {
				            // With a null contentDescription, screen readers skip the icon and
				            // read only the text beside it.
				            Icon(
				                imageVector = icon,
				                contentDescription = null,
				                modifier = Modifier.size(18.dp).padding(top = 2.dp),
				                tint = lightSecondary,
				            )
				            // weight(1f) gives the text all width left after the 18 dp icon and 10
				            // dp gap, so long steps wrap inside the row.
				            Text(
				                text = text,
				                modifier = Modifier.weight(1f),
				                color = lightOnSurfaceVariant,
				                fontSize = 12.sp,
				                lineHeight = 17.sp,
				            )
				        }
				    }
				    
				    // Note card
				    Surface(
				        shape = RoundedCornerShape(8.dp),
				        color = Color(0xFFFFF3CD),
				        modifier = Modifier.fillMaxWidth(),
				        content = { ContactsNoteCardContent() },
				    )
				}
    }
}

/** Text of the yellow note card under the steps. */
@Composable
private fun ContactsNoteCardContent() {
    // The 10 dp padding keeps the text clear of the card's rounded corners.
    Text(
        text = "Note: alerts are sent as ordinary SMS from your SIM, so carrier charges may apply.",
        modifier = Modifier.padding(10.dp),
        color = Color(0xFF7A6833),
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}
