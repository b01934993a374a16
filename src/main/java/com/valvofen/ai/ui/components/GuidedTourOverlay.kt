/*
 * Runs an eight-step on-screen tour that dims the screen, cuts a rounded, pulsing spotlight over
 * the current target and places an explanation card beside it. Target controls report their
 * root-window bounds through captureGuidedTourBounds, and GuidedTourOverlay receives the current
 * step's rect and index as parameters. The overlay records its own root position and converts the
 * target into local coordinates. It then picks a card placement from the free space above and
 * below the target, clamps it to the screen, and draws the scrim, cutout and card. Moving between
 * steps and ending the tour are left to the caller's callbacks.
 */
package com.valvofen.ai.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The list order is the tour sequence, and its size is the total announced to accessibility.
 * stepIndex indexes straight into this list, and the targetId values "sos" and "fake_call" are
 * matched below to request a centred card.
 */
internal val guidedTourSteps = listOf(
    GuidedTourStep("dashboard_start", "Start here", "Set up the essentials before relying on SOS.", 0),
    GuidedTourStep("permissions", "Permissions", "Allow only the permissions you want VALVOFEN to use for SOS features.", 0),
    GuidedTourStep("contact", "Emergency contacts", "Add a valid 10-digit number for SMS alerts.", 4),
    GuidedTourStep("safe_word", "Safe word", "Use this word to end an active SOS and tracking session.", 3),
    GuidedTourStep("telegram", "Complete SOS delivery", "Configure Telegram for SOS, location, and evidence uploads. You can continue without it later with the reduced delivery path.", 3),
    GuidedTourStep("sos", "Start SOS", "SOS uses the services supported by your current setup.", 0),
    GuidedTourStep("fake_call", "Fake call", "Set up a visual deterrence call. It does not place a real telephone call.", 3),
    GuidedTourStep("navigation", "More tools", "Use this menu for Contacts, Diary, Community, and Settings.", 0)
)

/**
 * Stores live root-window bounds rather than hardcoded coordinates.
 */
internal fun Modifier.captureGuidedTourBounds(
    targetId: String,
    onTargetBounds: (String, Rect) -> Unit
): Modifier = onGloballyPositioned { coordinates ->
    onTargetBounds(targetId, coordinates.boundsInRoot())
}

/**
 * Draws an exact spotlight and places the label outside the highlighted control.
 * Missing bounds deliberately produce a dimmed overlay instead of a fake spotlight.
 */
@Composable
internal fun GuidedTourOverlay(
    stepIndex: Int,
    targetBounds: Rect?,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSkip: () -> Unit
) {
    // stepIndex must lie in 0 until guidedTourSteps.size (0..7 here); any other value throws
    // IndexOutOfBoundsException.
    val step = guidedTourSteps[stepIndex]
    val glowTransition = rememberInfiniteTransition(label = "guided_tour_glow")
    // The glow alpha runs from 0.45 to 1 in 850 ms and back in the same time, so one full pulse
    // takes 1700 ms.
    val glowAlpha by glowTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "guided_tour_glow_alpha"
    )
    // Until the first layout pass this stays Offset.Zero, so the first frame treats root and
    // overlay coordinates as equal. Each later position change updates the state and recomputes
    // the local bounds.
    var overlayPositionInRoot by remember { mutableStateOf(Offset.Zero) }

    // Consume all interaction while the guide is active.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            )
            .onGloballyPositioned { coordinates -> overlayPositionInRoot = coordinates.positionInRoot() }
            .semantics {
                // For example, stepIndex 2 is announced as "Guide step 3 of 8".
                stateDescription = "Guide step ${stepIndex + 1} of ${guidedTourSteps.size}"
            }
    ) {
        val density = LocalDensity.current
        val overlayHeightPx = with(density) { maxHeight.toPx() }
        // Converts root-window bounds into this overlay's coordinates. For example, a target with
        // root top 300 inside an overlay positioned at y 24 gets a local top of 276.
        val localBounds = targetBounds?.let {
            Rect(
                left = it.left - overlayPositionInRoot.x,
                top = it.top - overlayPositionInRoot.y,
                right = it.right - overlayPositionInRoot.x,
                bottom = it.bottom - overlayPositionInRoot.y
            )
        }

        val marginPx = with(density) { 16.dp.toPx() }
        val gapPx = with(density) { 28.dp.toPx() }
        val cardHeight = maxHeight * 0.32f
        val cardHeightPx = with(density) { cardHeight.toPx() }
        // The card height is 32% of the overlay height. For a 2000 px overlay the card is 640 px,
        // and a centred card starts at (2000 - 640) / 2 = 680.
        val middleCardTopPx = (overlayHeightPx - cardHeightPx) / 2f
        val prefersMiddleScreen = step.targetId == "sos" || step.targetId == "fake_call"
        // The centred card clears the target only if it ends at least one gap above the target's
        // top or starts at least one gap below its bottom. Null bounds yield false.
        val middleScreenClearsTarget = localBounds?.let {
            middleCardTopPx >= it.bottom + gapPx || middleCardTopPx + cardHeightPx <= it.top - gapPx
        } == true

        // A placement is chosen in this order: a centred card when it is requested and does not
        // overlap, then a side where the full card fits, then the roomier side. With no bounds the
        // card goes to the bottom.
        val placement = when {
            // Keep the requested center tutorial only where the card does not cover the target.
            localBounds != null && prefersMiddleScreen && middleScreenClearsTarget ->
                GuidedTourCardPlacement.MiddleScreen
            localBounds != null -> {
                val spaceAbovePx = localBounds.top - gapPx - marginPx
                // Example at density 1 with an overlay of 2000, a card of 640 and a target
                // spanning 1500 to 1600: below gives 2000 - 1600 - 28 - 16 = 356, which is too
                // small, and above gives 1500 - 28 - 16 = 1456, so the card goes AboveTarget.
                val spaceBelowPx = overlayHeightPx - localBounds.bottom - gapPx - marginPx
                when {
                    spaceBelowPx >= cardHeightPx -> GuidedTourCardPlacement.BelowTarget
                    spaceAbovePx >= cardHeightPx -> GuidedTourCardPlacement.AboveTarget
                    // When neither side holds the whole card, the larger side wins and ties go
                    // below. The clamp further down then pulls the card back on screen, even if it
                    // overlaps the target.
                    spaceBelowPx >= spaceAbovePx -> GuidedTourCardPlacement.BelowTarget
                    else -> GuidedTourCardPlacement.AboveTarget
                }
            }
            else -> GuidedTourCardPlacement.BottomFallback
        }
        // Continuing the example, AboveTarget gives 1500 - 28 - 640 = 832. Without bounds, the
        // elvis puts the card one margin above the bottom edge.
        val unclampedCardTopPx = localBounds?.let {
            when (placement) {
                GuidedTourCardPlacement.AboveTarget -> it.top - gapPx - cardHeightPx
                GuidedTourCardPlacement.BelowTarget -> it.bottom + gapPx
                GuidedTourCardPlacement.MiddleScreen -> middleCardTopPx
                GuidedTourCardPlacement.BottomFallback -> overlayHeightPx - cardHeightPx - marginPx
            }
        } ?: (overlayHeightPx - cardHeightPx - marginPx)
        val minCardTopPx = marginPx
        // If the card plus both margins is taller than the overlay, coerceAtLeast keeps max ≥ min.
        // Without it, coerceIn would throw IllegalArgumentException.
        val maxCardTopPx = (overlayHeightPx - cardHeightPx - marginPx).coerceAtLeast(minCardTopPx)
        val cardTop = with(density) { unclampedCardTopPx.coerceIn(minCardTopPx, maxCardTopPx).toDp() }

        // Offscreen compositing gives the canvas its own buffer, so the Clear blend below erases
        // only this scrim and lets the content underneath show through the cutout.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            drawRect(Color.Black.copy(alpha = 0.66f))
            // Without bounds only the scrim is drawn, with no spotlight or ring.
            localBounds?.let { bounds ->
                val inset = 0f
                // The corner is clamped at 0. For example, a target spanning y -40 to 60 is cut
                // from 0 to 60.
                val cutoutTopLeft = Offset(
                    x = (bounds.left - inset).coerceAtLeast(0f),
                    y = (bounds.top - inset).coerceAtLeast(0f)
                )
                // Measured from the clamped corner, so a target partly above the top ends where it ends.
                val cutoutSize = Size(bounds.right + inset - cutoutTopLeft.x, bounds.bottom + inset - cutoutTopLeft.y)
                val radius = CornerRadius(24.dp.toPx(), 24.dp.toPx())
                // BlendMode.Clear removes the scrim's pixels inside the rounded target rect. The
                // transparent colour has no effect of its own.
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = cutoutTopLeft,
                    size = cutoutSize,
                    cornerRadius = radius,
                    blendMode = BlendMode.Clear
                )
                // The ring reuses the cutout's geometry so that it traces the hole's edge, and its
                // alpha follows the glow pulse.
                drawRoundRect(
                    color = Color(0xFFE86F88).copy(alpha = glowAlpha),
                    topLeft = cutoutTopLeft,
                    size = cutoutSize,
                    cornerRadius = radius,
                    style = Stroke(width = 3.dp.toPx())
                )
            }
        }

        // The card is aligned to the top and pushed down by cardTop padding to reach the computed
        // position. heightIn caps it at the height that the placement maths assumed.
        Card(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = cardTop)
                .heightIn(max = cardHeight),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // The buttons only invoke the supplied callbacks, so the caller must change stepIndex
            // or remove the overlay for the tour to advance or close.
            GuidedTourCardContent(
                step = step,
                stepIndex = stepIndex,
                onSkip = onSkip,
                onPrevious = onPrevious,
                onNext = onNext
            )
        }
    }
}
