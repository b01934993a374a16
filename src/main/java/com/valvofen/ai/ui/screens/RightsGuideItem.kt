package com.valvofen.ai.ui.screens

import android.content.Context
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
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
    val isExpanded = expandedGuidesState.value.contains(4)
    // Keyed on isExpanded so the lambda is rebuilt after each toggle; a stale capture would keep
    // adding or removing 4 the same way.
    val onClick = remember(context, isExpanded) {
        {
            HapticHelper.vibrateCheckIn(context)
            // A new set is assigned instead of mutating the old one, which is what lets the state
            // change trigger recomposition.
            expandedGuidesState.value =
                if (isExpanded) expandedGuidesState.value - 4 else expandedGuidesState.value + 4
        }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .animateContentSize(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, lightOutline)
    ) {
        RightsCardContent(isExpanded, lightSecondary, lightPrimary, lightOnSurfaceVariant)
    }
}
