package com.valvofen.ai.ui.components

/**
 * Private to this file, so no code outside it can name these placements.
 */
private enum class GuidedTourCardPlacement {
    AboveTarget,
    BelowTarget,
    MiddleScreen,
    BottomFallback
}
