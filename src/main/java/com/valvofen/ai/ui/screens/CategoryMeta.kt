package com.valvofen.ai.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds a category's label together with its color and icon.
 */
internal data class CategoryMeta(val label: String, val color: Color, val icon: ImageVector)
