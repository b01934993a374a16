/*
 * Adds one item to a lazy list: a small gap followed by a bold serif heading, tinted with the
 * colour the caller passes.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a LazyListScope extension, this can only be called from a lazy list's content block.
 */
internal fun LazyListScope.RightsTrustedPortalsItem(lightPrimary: Color) {
    item {
        // The 12 dp gap sits inside the item, above the heading, so it scrolls with it.
        Spacer(Modifier.height(12.dp))
        Text(
            "Trusted portals",
            color      = lightPrimary,
            fontSize   = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
    }

}
