/*
 * Describes one tour step: an optional target id, title, message and tab number.
 */
package com.valvofen.ai.ui.components

data class GuidedTourStep(
    val targetId: String?,
    val title: String,
    val message: String,
    val tab: Int
)
