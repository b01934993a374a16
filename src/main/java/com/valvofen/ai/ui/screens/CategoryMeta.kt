package com.valvofen.ai.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; holds a label together with its color and icon.
 */
private data class CategoryMeta(val label: String, val color: Color, val icon: ImageVector)
