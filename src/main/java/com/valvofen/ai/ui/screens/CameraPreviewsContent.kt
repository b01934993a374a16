/*
 * Shows the latest back and front camera photos side by side under a small heading, but only when
 * at least one photo path is set. CameraPreviewsContent reads both path states on each composition
 * and hands each path to a LivePhotoThumbnail. Each thumbnail decodes its file on the IO
 * dispatcher into an ImageBitmap and shows it cropped in a fixed-height rounded box. While there
 * is no bitmap, the box shows a placeholder text instead.
 */
package com.valvofen.ai.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CameraPreviewsContent(
    private val latestFrontPhotoPath: State<String?>,
    private val latestBackPhotoPath: State<String?>,
    private val secondaryText: Color,
) {
    @Composable
    operator fun invoke() {
        // The section, heading included, is skipped only when both paths are null or blank. With
        // front "" and back set, it is shown, and the front tile shows the placeholder.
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
                        // Both tiles take weight(1f), so they split the row's width evenly after
                        // the 8dp gap; the back photo sits on the left.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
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

/** One camera photo loaded from its file, with its label; a grey box while there is none. */
@Composable
internal fun LivePhotoThumbnail(
    path: String?,
    label: String,
    modifier: Modifier = Modifier
) {
    // The path is the produceState key, so a new path restarts the decode. The state holder itself
    // is remembered across that restart, so the previous bitmap stays on screen until the new
    // decode sets a value.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, path) {
        // A null or blank path gives null without touching the disk; otherwise decoding runs on
        // Dispatchers.IO, off the main thread.
        value = if (path.isNullOrBlank()) null else withContext(Dispatchers.IO) {
            // runCatching turns any throwable from decoding into null, and decodeFile's own null
            // for an unreadable file passes through the safe call.
            runCatching {
                // inSampleSize 4 decodes at a quarter of each side, so a 4000x3000 photo becomes
                // 1000x750, which is enough for a 120dp tile.
                BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = 4 })?.asImageBitmap()
            }.getOrNull()
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The clip comes before the background and the image, so both the dark fill and the
        // cropped photo keep the rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A2A2A)),
            contentAlignment = Alignment.Center
        ) {
            // The delegated bitmap is copied to a local so the null check can smart-cast it.
            val image = bitmap
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // The placeholder covers three cases: a blank path, a decode still running for the
                // first path, and a failed decode.
                Text("No photo yet", color = Color(0xFFBDBDBD), fontSize = 11.sp)
            }
        }
        // The label appears under the tile and is also the image's content description.
        Text(label, color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}
