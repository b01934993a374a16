/*
 * Builds two tappable cards for the rights guide list. Both are opened and closed through one
 * shared MutableState<Set<Int>> of expanded guide numbers. RightsGuideItem uses number 4 and draws
 * its body with RightsCardContent, while RightsFirGuideItem uses number 1 and draws its own FIR
 * steps plus a highlight box. A tap first calls HapticHelper.vibrateCheckIn, then assigns a new
 * set with the card's number added or removed, which recomposes every reader of that state.
 * animateContentSize on each card animates the height change as steps appear or disappear.
 */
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
import androidx.compose.material3.Surface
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

/** Expandable card for the rights guide with index 4; tapping toggles it in the expanded set. */
@Composable
internal fun LazyItemScope.RightsGuideItem(
    context: Context,
    lightOutline: Color,
    expandedGuidesState: MutableState<Set<Int>>,
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color
) {
    // Expansion is read from the shared set on each composition, not stored locally, so any code
    // holding the same state can open or close this card by editing the set.
    val isExpanded = expandedGuidesState.value.contains(4)
    // The lambda is rebuilt whenever isExpanded changes; without that key it would keep an old
    // flag and toggle the wrong way. Example: with the set at {1}, a tap gives {1, 4} and a second
    // tap gives {1}.
    val onClick = remember(context, isExpanded) {
        {
            HapticHelper.vibrateCheckIn(context)
            // A new Set is assigned instead of mutating the old one, so the state sees a different
            // value and triggers recomposition. Adding a number that is already present leaves the
            // set unchanged.
            expandedGuidesState.value =
                if (isExpanded) expandedGuidesState.value - 4 else expandedGuidesState.value + 4
        }
    }

    // The whole card is the tap target, including the parts that grow while animateContentSize
    // resizes it.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .animateContentSize(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, lightOutline)
    ) {
        // Only the flag and the colours are passed down; the body never touches the shared set.
        RightsCardContent(isExpanded, lightSecondary, lightPrimary, lightOnSurfaceVariant)
    }
}

/**
 * Card for the FIR filing guide, tracked as number 1 in the shared expanded set. Its toggle works
 * like RightsGuideItem's, but it draws its body inline and adds a green note while open.
 */
@Composable
internal fun LazyItemScope.RightsFirGuideItem(
    context: Context,
    lightOutline: Color,
    expandedGuides: MutableState<Set<Int>>,
    highlightGreen: Color,
    lightSecondary: Color,
    lightPrimary: Color,
    lightOnSurfaceVariant: Color,
    highlightGreenText: Color,
) {
    val isExpanded = 1 in expandedGuides.value
    // Keyed on isExpanded for the same reason as in RightsGuideItem: the captured flag decides
    // whether 1 is removed from the set or added to it.
    val onToggle = remember(context, isExpanded) {
        { HapticHelper.vibrateCheckIn(context); expandedGuides.value = if (isExpanded) expandedGuides.value - 1 else expandedGuides.value + 1 }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle() }
            .animateContentSize(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, lightOutline),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title wrap beside the arrow icon instead of crowding it out.
                Text(
                    text = "Filing an FIR (First Information Report)",
                    modifier = Modifier.weight(1f),
                    color = lightPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                )
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                    contentDescription = if (isExpanded) "Collapse" else "Expand",
                    tint = lightSecondary,
                )
            }

            // Steps
            val firSteps = listOf(
                "1. Go to any police station — register at ANY station under §173(1) BNSS (Zero FIR is a statutory right).",
                "2. Give written/oral statement: who, what, when, where, how.",
                "3. Insist they register FIR — refusal is a criminal offence under §199 BNS (old §166A IPC).",
                "4. Read the FIR before signing. Get a free copy with registration ID — §173(2) BNSS.",
                "5. Note the IO (Investigating Officer) name and badge number.",
                "6. If refused: send written complaint to SP under §173(4) BNSS, or approach Magistrate under §175(3) BNSS.",
            )
            // The collapsed view keeps steps 1 and 2 of the six; the expanded view shows all of
            // them.
            val stepsToShow = if (isExpanded) firSteps else firSteps.take(2)
            stepsToShow.forEach { step ->
                Text(
                    text = step,
                    color = lightOnSurfaceVariant,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }

            // Highlight box (only when expanded)
            if (isExpanded) {
                // The box is composed only while the card is expanded, so collapsing removes it
                // entirely and animateContentSize shrinks the card to match.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = highlightGreen,
                ) {
                    // The box uses the caller's highlightGreen and highlightGreenText, the same
                    // pair NearbyCardBody uses for its chip when permission is granted.
                    Text(
                        text = "✅ 'Zero FIR' from anywhere → §173(1) BNSS. IC4C Online FIR → cybercrime.gov.in. RTI → §44 + §55 Puttaswamy.",
                        modifier = Modifier.padding(12.dp),
                        color = highlightGreenText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
            }

            // See more / See less
            Text(
                text = if (isExpanded) "See less" else "See more...",
                modifier = Modifier.align(Alignment.End),
                color = lightSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
