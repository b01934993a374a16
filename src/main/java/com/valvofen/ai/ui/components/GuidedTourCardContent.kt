/*
 * Renders one tour step from the step and its index. The index is measured against the shared
 * guidedTourSteps list for both the counter and the Finish label. The three callbacks go straight
 * to the buttons, so the caller owns the index and decides what Skip, Back and Next do. Nothing
 * here changes the step.
 */
package com.valvofen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The guided-tour card: step count and Skip, the step's title and message, then Back and Next
 * (Finish on the last step). The message takes only the height left over, so the buttons stay
 * inside the height-capped card.
 */
@Composable
internal fun GuidedTourCardContent(
    step: GuidedTourStep,
    stepIndex: Int,
    onSkip: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // With 5 steps, lastIndex is 4, so index 4 shows Finish. An index outside the list never shows
    // it.
    val isLastStep = stepIndex == guidedTourSteps.lastIndex
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The index is zero-based but the counter is one-based: index 0 of 5 steps reads "1 of
            // 5".
            Text(
                text = "${stepIndex + 1} of ${guidedTourSteps.size}",
                color = Color(0xFF533F42),
                fontSize = 12.sp
            )
            TextButton(onClick = onSkip, modifier = Modifier.testTag("guided_tour_skip")) {
                Text("Skip", color = Color(0xFF5A1521))
            }
        }
        Text(
            text = step.title,
            color = Color(0xFF5A1521),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // Because fill is false, a short message keeps its natural height instead of stretching. A
        // long one stops at the leftover height and scrolls inside it.
        Text(
            text = step.message,
            color = Color(0xFF533F42),
            fontSize = 14.sp,
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End)
        ) {
            // Disabled on the first step, so onPrevious is never called at index 0.
            OutlinedButton(
                onClick = onPrevious,
                enabled = stepIndex > 0,
                modifier = Modifier.testTag("guided_tour_back")
            ) { Text("Back") }
            // On the last step this still calls onNext, so the caller must treat that call as
            // finishing the tour.
            Button(
                onClick = onNext,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE86F88)),
                modifier = Modifier.testTag("guided_tour_next")
            ) { Text(if (isLastStep) "Finish" else "Next") }
        }
    }
}
