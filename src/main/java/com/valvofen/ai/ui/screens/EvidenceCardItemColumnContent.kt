package com.valvofen.ai.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.database.EvidenceLog
import kotlin.math.sin

@Composable
private fun ColumnScope.Content(
    fileAvailable: Boolean,
    context: Context,
    isPlayingAudio: Boolean,
    evidence: EvidenceLog,
    mediaPlayer: MutableState<MediaPlayer?>
) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The keys rebuild the handler when the availability, playing flag or evidence
                // changes, so a click never acts on a stale branch. mediaPlayer is read when the
                // click runs, so it needs no key.
                val onPlayClick: () -> Unit = remember(fileAvailable, context, isPlayingAudio, evidence) {
                    {
                        if (!fileAvailable) {
                            Toast.makeText(context, "Audio file is unavailable on this device.", Toast.LENGTH_LONG).show()
                        } else if (isPlayingAudio) {
                            // After release() a MediaPlayer cannot be reused. Clearing the state
                            // stops later clicks from touching the freed instance.
                            mediaPlayer.value?.stop()
                            mediaPlayer.value?.release()
                            mediaPlayer.value = null
                        } else {
                            try {
                                val player = MediaPlayer().apply {
                                    setDataSource(evidence.filePath)
                                    prepare()
                                    // This is registered before start() so a clip that ends
                                    // quickly still releases the player and clears the state.
                                    setOnCompletionListener {
                                        release()
                                        mediaPlayer.value = null
                                    }
                                    start()
                                }
                                // This is stored only after prepare() and start() succeed, so the
                                // state never holds a player that failed to start.
                                mediaPlayer.value = player
                            } catch (e: Exception) {
                                // Any player left in state is released and the state ends up null
                                // after a failed start.
                                mediaPlayer.value?.release()
                                mediaPlayer.value = null
                                Toast.makeText(context, "Could not play this audio file.", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }

                IconButton(
                    onClick = onPlayClick,
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            color = MaterialTheme.colorScheme.primary,
                            shape = CircleShape
                        ),
                    colors = IconButtonDefaults.iconButtonColors(
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    if (isPlayingAudio) {
                        Icon(imageVector = Icons.Default.Stop, contentDescription = "Stop")
                    } else {
                        Icon(imageVector = Icons.Default.PlayArrow, contentDescription = "Play")
                    }
                }

                // Voice Evidence Timeline / Progress Line
                Column(modifier = Modifier.weight(1f)) {
                    // The playing message takes priority, so it shows even if the file check would
                    // say unavailable.
                    Text(
                        text = if (isPlayingAudio) "Playing local evidence" else if (fileAvailable) "Tap play to hear local evidence" else "Audio unavailable on this device",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Waveform-style progress line representation
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val bars = 18
                        for (i in 0 until bars) {
                            // Simulation of movement when playing to show continuous evidence playing
                            val height = if (isPlayingAudio) {
                                // The phase advances one radian every 150 ms. The bars move only
                                // when something else recomposes, since reading the clock is not
                                // observed state.
                                val offset = System.currentTimeMillis() / 150.0
                                // sin stays within [-1, 1], so bar heights run from 2.4 dp to 26.4
                                // dp. Each bar is shifted one radian from the last to make a wave.
                                val waveHeight = ((sin(offset + i) + 1.2) * 12).toFloat().dp
                                waveHeight
                            } else {
                                // Idle bars sit flat at 4 dp.
                                4.dp
                            }
                            
                            // With 18 bars and 17 gaps of 3 dp, weight(1f) gives each bar an equal
                            // share of the width left over.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(height)
                                    .background(
                                        color = if (isPlayingAudio) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                                        shape = RoundedCornerShape(2.dp)
                                    )
                            )
                        }
                    }
                }
            }

}
