package com.valvofen.ai.ui.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Log

import java.io.ByteArrayOutputStream

private suspend fun CommunityViewModel.compressImage(
    context: Context,
    uri: Uri,
    maxSizeKB: Int
): ByteArray? {
    // Any failure in decoding, scaling or compressing ends up in the catch below and returns null.
    return try {
        // Decode with ImageDecoder (API 28+) or BitmapFactory
        val originalBitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A failure here retries the same uri through BitmapFactory.
            try {
                val source = ImageDecoder.createSource(context.contentResolver, uri)
                ImageDecoder.decodeBitmap(source) { decoder, info, source ->
                    decoder.isMutableRequired = true
                }
            } catch (e: Exception) {
                // Fallback to BitmapFactory
                val inputStream = context.contentResolver.openInputStream(uri)
                BitmapFactory.decodeStream(inputStream).also { inputStream?.close() }
            }
        } else {
            val inputStream = context.contentResolver.openInputStream(uri)
            BitmapFactory.decodeStream(inputStream).also { inputStream?.close() }
        } ?: return null

        // Resize
        val scaledBitmap = scaleBitmap(originalBitmap, 800)

        // Compress with decreasing quality until under size limit
        val outputStream = ByteArrayOutputStream()
        var quality = 85
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        // Quality steps 85, 75, 65, 55, 45, 35, 25. The pass at 35 still meets quality > 30, so 25
        // is the floor, and the result can still exceed maxSizeKB.
        while (outputStream.toByteArray().size > maxSizeKB * 1024 && quality > 30) {
            // Drops the previous attempt, since compress appends and the size would otherwise only
            // grow.
            outputStream.reset()
            quality -= 10
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        }

        outputStream.toByteArray()
    } catch (e: Exception) {
        Log.e(TAG, "Image compression failed: ${e.message}", e)
        null
    }
}
