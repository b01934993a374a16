/*
 * Draws a five-slot tab bar in which one rounded highlight slides under the selected slot, with
 * the icons drawn in a row above it. The selected index is read from a State<Int> and used twice:
 * it sets the highlight's horizontal offset and picks filled or outlined icons. Taps only pass the
 * slot index to mainViewModel.selectTab. The bar never writes the index itself.
 */
package com.valvofen.ai

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.*
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valvofen.ai.ui.viewmodel.MainViewModel

@Composable
fun ValvofenAppTabBar(
    selectedTab: State<Int>,
    mainViewModel: MainViewModel
) {
    // BoxWithConstraints supplies maxWidth, from which the slot width is computed.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val containerWidth = maxWidth
        val horizontalPadding = 8.dp
        // Five equal slots share the width left after padding. For example, 360dp gives (360 - 16)
        // / 5 = 68.8dp per slot. The divisor must match the number of entries in items.
        val itemWidth = (containerWidth - horizontalPadding * 2) / 5
        // The highlight is one slot wide, so tab 2 targets 8 + 68.8 × 2 = 145.6dp, the left edge
        // of the third slot.
        val indicatorWidth = itemWidth
        val indicatorHeight = 48.dp

        // Animate the indicator offset with a spring
        val indicatorOffset by animateDpAsState(
            targetValue = horizontalPadding + (indicatorWidth * selectedTab.value),
            animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium),
            label = "IndicatorOffset"
        )

        // The Box is declared before the Row, so it draws behind the icons. The padding comes
        // after width, which insets the visible pill to itemWidth minus 8dp. Clip follows padding,
        // so the rounding fits that inset area.
        Box(
            modifier = Modifier
                .offset(x = indicatorOffset)
                .align(Alignment.CenterStart)
                .width(indicatorWidth)
                .height(indicatorHeight)
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFFD06A57))
        )

        // The Row uses the same padding as the highlight's offset base. Each item's weight(1f)
        // makes it exactly itemWidth wide, so the icons line up with the highlight.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = horizontalPadding),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each index must equal the entry's position in this list, because that number drives
            // the highlight offset.
            val items = listOf(
                Triple(0, if (selectedTab.value == 0) Icons.Filled.Home else Icons.Outlined.Home, "Home"),
                Triple(1, if (selectedTab.value == 1) Icons.Filled.People else Icons.Outlined.People, "Contacts"),
                Triple(2, if (selectedTab.value == 2) Icons.Filled.Assignment else Icons.Outlined.Assignment, "Diary"),
                Triple(3, if (selectedTab.value == 3) Icons.Filled.Groups else Icons.Outlined.Groups, "Circle"),
                Triple(4, if (selectedTab.value == 4) Icons.Filled.Person else Icons.Outlined.Person, "Me")
            )
            
            items.forEach { (index, icon, label) ->
                val isSelected = selectedTab.value == index
                
                // The click lambda is remembered and rebuilt only when the view model or index
                // changes.
                NavIconItem(
                    isSelected = isSelected,
                    icon = icon,
                    label = label,
                    onClick = remember(mainViewModel, index) { { mainViewModel.selectTab(index) } },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
