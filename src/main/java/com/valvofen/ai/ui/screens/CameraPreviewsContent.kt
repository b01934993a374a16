package com.valvofen.ai.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isNullOrBlank

/**
 * Shows the latest front and back camera photos side by side, or nothing when neither path is set.
 */
internal class CameraPreviewsContent(
    private val latestFrontPhotoPath: State<String?>,
    private val latestBackPhotoPath: State<String?>,
    private val secondaryText: Color,
) {
    @Composable
    operator fun invoke() {
        // Reading both values here makes the whole section appear or vanish when either path
        // changes. One side may still pass a null or blank path to its thumbnail.
        if (!latestFrontPhotoPath.value.isNullOrBlank() || !latestBackPhotoPath.value.isNullOrBlank()) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "LIVE CAMERA EV EVIDENCE PREVIEW",
                            color = secondaryText,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each thumbnail's equal weight splits the row width left after the
                            // 8dp gap. For example, 328dp gives 160dp each. The back camera is
                            // always on the left.
                            LivePhotoThumbnail(
                                path = latestBackPhotoPath.value,
                                label = "\uD83D\uDCF7 Back Camera", // 📷 Back Camera
                                modifier = Modifier.weight(1f)
                            )
                            LivePhotoThumbnail(
                                path = latestFrontPhotoPath.value,
                                label = "\uD83E\uDD33 Front Camera", // 🤳 Front Camera
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
    }
}
