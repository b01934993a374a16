/*
 * Draws a full-width row of buttons for taking a photo and for recording, playing or clearing a
 * voice note. The class keeps no state of its own: it receives launchers, callbacks and
 * MutableState objects from its caller and only reads or writes them. The photo button checks the
 * camera permission and then opens the camera or asks for permission. The audio button sends every
 * tap through onRecordAudioClick, which picks one action from the current recording, playing and
 * attached states. Both label composables read those same states, so when a callback changes them,
 * the icons, texts and colors recompose to match.
 */
package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.valvofen.ai.ui.theme.HapticHelper
import java.io.File

/**
 * The caller must pass the same state objects on every recomposition, because the labels, the
 * colors and the clear button all read these exact instances.
 */
class ObservationActionsItem(
    private val context: Context,
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val borderLightColor: Color,
    private val stopRecording: () -> Unit,
    private val playRecording: () -> Unit,
    private val startRecording: () -> Unit,
    private val audioPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val primaryTerracotta: Color,
    private val textColorDark: Color,
    private val photosCountState: MutableState<Int>,
    private val stopPlayback: () -> Unit,
    private val isRecordingState: MutableState<Boolean>,
    private val isPlayingState: MutableState<Boolean>,
    private val voiceNoteAttachedState: MutableState<Boolean>,
    private val audioFileState: MutableState<File?>,
    private val recordingDurationState: MutableState<Int>,
) {
    /**
     * Meant to be called from a list item, with the LazyItemScope passed as item. Both main
     * buttons use weight(1f), so they share the width left after the 12 dp gaps and the optional
     * 44 dp clear button.
     */
    @Composable
    operator fun invoke(item: androidx.compose.foundation.lazy.LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember keeps one lambda instance for these keys, so the Button gets a new onClick
            // only when the context or one of the launchers changes.
            val onCapturePhoto: () -> Unit = remember(context, cameraLauncher, cameraPermissionLauncher) {
                {
                    HapticHelper.vibrateCheckIn(context)
                    // Request Permission kung wala pa
                    val hasPermission = ContextCompat.checkSelfPermission(
                        context, Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED

                    // With the permission granted, the camera opens and its Bitmap goes to the
                    // caller's cameraLauncher callback. Without it, this tap only asks for
                    // permission, and nothing in this code retries the capture after permission is
                    // granted.
                    if (hasPermission) {
                        // A failure to launch the camera is told to the user.
                        try { cameraLauncher.launch(null) } catch (_: Exception) {
                            Toast.makeText(context, "Could not open the camera.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                }
            }

            Button(
                onClick = onCapturePhoto,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .testTag("btn_capture_photo"),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White),
                border = BorderStroke(1.dp, borderLightColor)
            ) {
                CapturePhotoLabel(
                    primaryTerracotta = primaryTerracotta,
                    textColorDark = textColorDark,
                    photosCountState = photosCountState
                )
            }

            // The work is passed to onRecordAudioClick, which reads the states at the moment of
            // the click. The branch taken therefore follows the current values, not the values
            // from when the lambda was remembered.
            val onRecordAudio: () -> Unit = remember(context, stopRecording, playRecording, startRecording, audioPermissionLauncher) {
                {
                    onRecordAudioClick()
                }
            }

            // Color order is recording, then attached, then idle. A note that is attached during
            // recording still gets the pale red fill and red border. RecordAudioLabel uses the
            // same order for its icon and text.
            Button(
                onClick = onRecordAudio,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .testTag("btn_record_audio"),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isRecordingState.value) Color(0xFFFEE2E2) else if (voiceNoteAttachedState.value) primaryTerracotta.copy(alpha = 0.1f) else Color.White
                ),
                border = BorderStroke(1.dp, if (isRecordingState.value) Color.Red else if (voiceNoteAttachedState.value) primaryTerracotta else borderLightColor)
            ) {
                RecordAudioLabel(
                    primaryTerracotta = primaryTerracotta,
                    textColorDark = textColorDark,
                    isRecordingState = isRecordingState,
                    isPlayingState = isPlayingState,
                    voiceNoteAttachedState = voiceNoteAttachedState,
                    recordingDurationState = recordingDurationState
                )
            }

            // This button is shown only while a voice note is attached. When it leaves the Row,
            // the two weighted buttons widen to fill its space.
            if (voiceNoteAttachedState.value) {
                val onClearVoice: () -> Unit = remember(context) {
                    {
                        HapticHelper.vibrateCheckIn(context)
                        // Playback is stopped first. Then the attached flag and the file are
                        // cleared, which returns the audio button to its white "Voice note" look
                        // on the next recomposition.
                        stopPlayback()
                        voiceNoteAttachedState.value = false
                        audioFileState.value = null
                    }
                }
                IconButton(
                    onClick = onClearVoice,
                    modifier = Modifier
                        .size(44.dp)
                        .border(1.dp, borderLightColor, RoundedCornerShape(22.dp))
                        .background(Color.White, RoundedCornerShape(22.dp))
                        .testTag("btn_clear_voice")
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Clear Audio",
                        tint = Color.Red,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

    }

    /**
     * The checks run in this order: recording, playing, attached with a file, idle. The first true
     * one decides, so each tap does exactly one thing: stop recording, stop playback, play, or
     * start recording. If a note is marked attached but audioFileState is null, the tap falls to
     * the last branch and starts a new recording.
     */
    private fun onRecordAudioClick() {
        HapticHelper.vibrateCheckIn(context)
        if (isRecordingState.value) {
            stopRecording()
        } else if (isPlayingState.value) {
            stopPlayback()
        } else if (voiceNoteAttachedState.value && audioFileState.value != null) {
            playRecording()
        } else {
            val hasAudioPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (hasAudioPermission) {
                startRecording()
            } else {
                // This tap only requests RECORD_AUDIO; recording does not start in the same click.
                audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

}

/**
 * Runs inside the Button's content row, so the icon, spacer and text sit side by side. The count
 * appears only when it is above zero: 3 gives "Photo (3)" and 0 gives "Photo".
 */
@Composable
internal fun CapturePhotoLabel(
    primaryTerracotta: Color,
    textColorDark: Color,
    photosCountState: MutableState<Int>
) {
    Icon(imageVector = Icons.Default.CameraAlt, contentDescription = null, tint = primaryTerracotta, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = if (photosCountState.value > 0) "Photo (${photosCountState.value})" else "Photo",
        color = textColorDark,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun RecordAudioLabel(
    primaryTerracotta: Color,
    textColorDark: Color,
    isRecordingState: MutableState<Boolean>,
    isPlayingState: MutableState<Boolean>,
    voiceNoteAttachedState: MutableState<Boolean>,
    recordingDurationState: MutableState<Int>
) {
    // Whole seconds are split into minutes and zero-padded seconds: 75 gives 1:15, 5 gives 0:05
    // and 600 gives 10:00.
    val seconds = recordingDurationState.value
    val duration = "%d:%02d".format(seconds / 60, seconds % 60)
    // Recording shows the running counter, and playback shows plain "Stop" with no time. The
    // attached state shows whatever the duration state holds at that moment.
    val (icon, label) = when {
        isRecordingState.value -> Icons.Default.Stop to "Stop $duration"
        isPlayingState.value -> Icons.Default.Stop to "Stop"
        voiceNoteAttachedState.value -> Icons.Default.PlayArrow to "Play $duration"
        else -> Icons.Default.Mic to "Voice note"
    }
    // The icon is tinted red only while recording; every other state uses primaryTerracotta.
    Icon(imageVector = icon, contentDescription = null, tint = if (isRecordingState.value) Color.Red else primaryTerracotta, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = label, color = textColorDark, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
