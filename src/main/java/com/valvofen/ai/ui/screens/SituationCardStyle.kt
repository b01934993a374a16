/*
 * Bundles the four colors for a situation card: background, border, badge background and title.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.ui.graphics.Color

data class SituationCardStyle(
    val backgroundColor: Color,
    val borderColor: Color,
    val badgeBgColor: Color,
    val titleColor: Color
)
