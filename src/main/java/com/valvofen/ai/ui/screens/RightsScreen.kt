package com.valvofen.ai.ui.screens

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.ui.theme.HapticHelper

@Composable
fun LazyItemScope.RightsGuideItem(context: Context, lightOutline: Color, expandedGuides: MutableState<Set<Int>>, lightSecondary: Color, lightPrimary: Color, lightOnSurfaceVariant: Color) {
            // Guide 3 is the "right after an incident" card
            val isExpanded = expandedGuides.value.contains(3)
            // Keyed on isExpanded because the lambda captures it; without the key a stale value
            // would make every tap repeat the same add or remove.
            val onToggle = remember(context, isExpanded) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    // Assigning a new set to the state triggers recomposition. Only id 3 changes,
                    // so other expanded guides stay as they are. Adding an id already present
                    // leaves the set unchanged.
                    expandedGuides.value = if (isExpanded) expandedGuides.value - 3 else expandedGuides.value + 3
                }
            }
            // The step numbers are part of the strings, so reordering or removing a step means
            // renumbering by hand.
            val incidentSteps = listOf(
                "1. Do NOT wash, bathe, or clean the scene/clothes — preserve vital forensic evidence.",
                "2. Save phone logs, texts, photos, emails, chat recordings.",
                "3. Note times, locations, details, vehicle license numbers, witness names.",
                "4. Seek immediate medical assistance at any govt hospital — it is free by law (§397 BNSS, old §357C CrPC).",
                "5. Tell two trusted people immediately to preserve fresh recollections."
            )
            // Collapsed shows the first two of the five steps; expanded shows all five.
            val displaySteps = if (isExpanded) incidentSteps else incidentSteps.take(2)
            // The whole card is the tap target. animateContentSize animates the height change
            // between two and five steps.
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onToggle() }.animateContentSize(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, lightOutline)
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets the title take the leftover width, so the arrow stays at
                        // the right edge.
                        Text(
                            text = "Right after an incident — preserve evidence",
                            color = lightPrimary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 16.sp,
                            fontFamily = FontFamily.Serif,
                            modifier = Modifier.weight(1f)
                        )
                        Icon(
                            if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                            contentDescription = if (isExpanded) "Collapse" else "Expand",
                            tint = lightSecondary
                        )
                    }
                    for (step in displaySteps) {
                        Text(step, color = lightOnSurfaceVariant, fontSize = 13.sp, lineHeight = 18.sp)
                    }
                    // This label has no click handler of its own; tapping it reaches the card's
                    // toggle.
                    Text(
                        text = if (isExpanded) "See less" else "See more...",
                        color = lightSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.End)
                    )
                }
            }
}
