/*
 * Frees the recorder and player held in caller-owned state when the DisposableEffect that returns
 * this object leaves the composition.
 */
package com.valvofen.ai.ui.screens

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RecordingDisposableEffect(
    private val mediaRecorderState: MutableState<MediaRecorder?>,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            mediaRecorderState.value?.apply {
                // stop() throws when recording never started or already ended; release() still runs.
                try { stop() } catch (_: Exception) {}
                release()
            }
            mediaPlayerState.value?.apply {
                // The player is stopped only if it is playing, and it is released either way. The
                // outer catch swallows any exception thrown during disposal.
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {}
    }
}
