package com.valvofen.ai.ui.components

/**
 * Where GuidedTourOverlay places the step card relative to the highlighted target.
 */
internal enum class GuidedTourCardPlacement {
    AboveTarget,
    BelowTarget,
    MiddleScreen,
    BottomFallback
}
