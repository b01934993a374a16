/*
 * Records suspect observations with text fields, camera thumbnails and a voice note, and lists
 * both saved observations and the evidence the app has recorded, with audio playback.
 * SuspectLogScreen owns every form value as remembered state. Its start and stop lambdas drive the
 * current MediaRecorder and MediaPlayer kept in state, and files are written under
 * filesDir/suspect_log. Saving first stops any recording and playback, builds a SuspectReport for
 * mainViewModel.insertSuspectReport, then resets the form. Saved reports render through
 * SavedReportCard and evidence through EvidenceCard; each audio item owns its own player, which
 * AudioEvidencePlayer starts and stops and which is released when the item leaves composition.
 */
package com.valvofen.ai.ui.screens

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvofen.ai.data.database.EvidenceLog
import com.valvofen.ai.data.database.SuspectReport
import com.valvofen.ai.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin

/**
 * Full-page suspect log: a new observation (fields, photo, voice note), the saved observations
 * and the evidence the app has recorded.
 */
@Composable
fun SuspectLogScreen(mainViewModel: MainViewModel) {
    // The context serves the Toasts, the MediaRecorder constructor on API 31 and up, and the
    // evidence directory.
    val context = LocalContext.current
    val pageBg = Color(0xFFFAF7F2)
    val textColorDark = Color(0xFF2B1D19)
    val inputBgColor = Color.White
    val primaryTerracotta = Color(0xFFC05E3E)
    val borderLightColor = Color(0xFFE8DDD5)
    val textMuted = Color(0xFF8B7369)

    // Both lists are collected flows, and the LazyColumn below keys their items by id.
    val reports = mainViewModel.suspectReports.collectAsState()
    val evidence = mainViewModel.evidence.collectAsState()

    // The form fields use plain remember rather than rememberSaveable, so their text is lost if
    // the activity is recreated.
    val suspectName = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val clothing = remember { mutableStateOf("") }
    val distinctFeatures = remember { mutableStateOf("") }
    val ageState = remember { mutableStateOf("") }
    val heightState = remember { mutableStateOf("") }
    val skinTone = remember { mutableStateOf("") }
    val vehicle = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    // Sharing starts switched on, and onSave switches it back on after each save.
    val shareOnSos = remember { mutableStateOf(true) }

    // This holds the absolute paths of the photos taken for the current observation.
    // photosCountState mirrors its size and is what the actions item receives.
    val photoPaths = remember { mutableStateListOf<String>() }
    val photosCountState = remember { mutableStateOf(0) }
    val isRecordingState = remember { mutableStateOf(false) }
    val isPlayingState = remember { mutableStateOf(false) }
    // This becomes true only when stopRecording runs with an audio file set, and it decides
    // whether the saved report carries a voice-note path.
    val voiceNoteAttachedState = remember { mutableStateOf(false) }
    val audioFileState = remember { mutableStateOf<File?>(null) }
    // This counts whole seconds of the running recording and is reset to 0 when a recording starts
    // and after a save.
    val recordingDurationState = remember { mutableStateOf(0) }
    // The recorder and player live in state so the lambdas below, each created once by remember,
    // always reach the current instance.
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val showClearVaultDialog = remember { mutableStateOf(false) }

    // The Unit key makes this run once per entry into composition. Its disposal comes from
    // RecordingDisposableEffect, which is given the recorder and player holders.
    DisposableEffect(Unit) { RecordingDisposableEffect(recorderState, playerState) }

    // Counts the seconds of the running recording.
    LaunchedEffect(isRecordingState.value) {
        // The effect relaunches whenever the flag flips. When it turns false the running coroutine
        // is cancelled, so the count only rises after each full second: stopping at 2.5 s leaves
        // 2.
        while (isRecordingState.value) {
            delay(1000)
            recordingDurationState.value += 1
        }
    }

    // One lambda serves both the system back gesture and the header's back button, so both close
    // the screen the same way.
    val closeSuspectLog: () -> Unit = { mainViewModel.closeSuspectLogScreen() }
    BackHandler(onBack = closeSuspectLog)

    // This is remembered per context, so a new context rebuilds the lambda with it.
    val startRecording: () -> Unit = remember(context) {
        {
            // The recorder is declared outside the try so the catch can release one that was
            // created but failed to prepare or start.
            var recorder: MediaRecorder? = null
            try {
                // Files are named with the current milliseconds, for example voice_<millis>.m4a
                // under filesDir/suspect_log, so each recording gets a new file.
                val file = File(suspectEvidenceDir(context), "voice_${System.currentTimeMillis()}.m4a")
                // API 31 (S) and later take the context constructor; older versions use the
                // deprecated no-argument one.
                recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
                // MediaRecorder needs this order: source, then output format, then encoder and
                // output file, then prepare() and start().
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                recorder.setOutputFile(file.absolutePath)
                recorder.prepare()
                recorder.start()
                // State changes only after start() succeeds, so after a failure the recorder, file
                // and recording flag keep their previous values.
                recorderState.value = recorder
                audioFileState.value = file
                recordingDurationState.value = 0
                isRecordingState.value = true
            } catch (_: Exception) {
                // This frees the half-built recorder before the failure is reported to the user.
                recorder?.release()
                Toast.makeText(context, "Could not start recording.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // No remember keys are needed, because the lambda only touches remembered state holders.
    val stopRecording: () -> Unit = remember {
        {
            // MediaRecorder.stop() can throw, for example when almost nothing was recorded. The
            // error is ignored so release() still runs.
            recorderState.value?.let { recorder ->
                try { recorder.stop() } catch (_: Exception) { }
                recorder.release()
            }
            // The state is cleared whether or not a recorder existed, so the flag always ends up
            // false.
            recorderState.value = null
            isRecordingState.value = false
            // The attached flag follows whether a file was set, and the file stays in state after
            // a stop for playback and saving.
            voiceNoteAttachedState.value = audioFileState.value != null
        }
    }
    // This stops the player only when it is playing, ignores errors and releases it. With no
    // player, only the flags are reset.
    val stopPlayback: () -> Unit = remember {
        {
            playerState.value?.let { player ->
                try { if (player.isPlaying) player.stop() } catch (_: Exception) { }
                player.release()
            }
            playerState.value = null
            isPlayingState.value = false
        }
    }
    // This plays the file in audioFileState and does nothing when no file is set.
    val playRecording: () -> Unit = remember(context) {
        {
            val file = audioFileState.value
            if (file != null) {
                try {
                    // The completion listener, set before start(), releases the player and clears
                    // both states when the clip ends on its own.
                    val player = MediaPlayer().apply {
                        setDataSource(file.absolutePath)
                        prepare()
                        setOnCompletionListener {
                            release()
                            playerState.value = null
                            isPlayingState.value = false
                        }
                        start()
                    }
                    // The player is stored only after start() returns, so playerState never holds
                    // a player that failed during setup.
                    playerState.value = player
                    isPlayingState.value = true
                } catch (_: Exception) {
                    Toast.makeText(context, "Could not play the voice note.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // TakePicturePreview returns a thumbnail Bitmap, or null when the user cancels; a null result
    // is ignored.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            try {
                val file = File(suspectEvidenceDir(context), "photo_${System.currentTimeMillis()}.jpg")
                // The thumbnail is written as JPEG at quality 90, and use closes the stream even
                // if compress throws.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                // The path is added only after the write succeeds, and the count is refreshed from
                // the list so the two always agree.
                photoPaths.add(file.absolutePath)
                photosCountState.value = photoPaths.size
            } catch (_: Exception) {
                Toast.makeText(context, "Could not save the photo.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    // The camera opens only after the permission is granted. The preview contract takes no input,
    // hence launch(null), and a failed launch is ignored.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            try { cameraLauncher.launch(null) } catch (_: Exception) { }
        } else {
            Toast.makeText(context, "Camera permission is needed for photos.", Toast.LENGTH_SHORT).show()
        }
    }
    // Recording starts only once the microphone permission is granted; otherwise the user is told
    // why nothing happened.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else Toast.makeText(context, "Microphone permission is needed for voice notes.", Toast.LENGTH_SHORT).show()
    }

    // Recording is stopped first so the file is finalised and voiceNoteAttachedState updated
    // before the report reads them. sessionId is -1 with no active session, and text fields are
    // trimmed, so " tall " becomes "tall". Two photos join as "p1,p2", and voiceNotePath stays
    // empty unless a note is attached. Afterwards every field and attachment resets.
    val onSave: () -> Unit = {
        if (isRecordingState.value) stopRecording()
        stopPlayback()
        mainViewModel.insertSuspectReport(
            SuspectReport(
                sessionId = mainViewModel.activeSession.value?.id ?: -1,
                suspectName = suspectName.value.trim(),
                description = description.value.trim(),
                clothing = clothing.value.trim(),
                distinctFeatures = distinctFeatures.value.trim(),
                approxAge = ageState.value.trim(),
                height = heightState.value.trim(),
                skinTone = skinTone.value.trim(),
                vehicle = vehicle.value.trim(),
                location = location.value.trim(),
                photosCount = photoPaths.size,
                hasVoiceNote = voiceNoteAttachedState.value,
                shareOnSos = shareOnSos.value,
                photoPaths = photoPaths.joinToString(","),
                voiceNotePath = if (voiceNoteAttachedState.value) audioFileState.value?.absolutePath.orEmpty() else ""
            )
        )
        listOf(suspectName, description, clothing, distinctFeatures, ageState, heightState, skinTone, vehicle, location).forEach { it.value = "" }
        shareOnSos.value = true
        photoPaths.clear()
        photosCountState.value = 0
        voiceNoteAttachedState.value = false
        audioFileState.value = null
        recordingDurationState.value = 0
        Toast.makeText(context, "Observation saved.", Toast.LENGTH_SHORT).show()
    }

    // The header row stays fixed, and the list below takes the remaining height through
    // weight(1f). The status-bar inset padding keeps the header clear of the status bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This circular back button calls the same closeSuspectLog as the system back handler.
            Surface(
                onClick = closeSuspectLog,
                modifier = Modifier.size(44.dp).testTag("suspect_log_back_button"),
                shape = CircleShape,
                color = Color(0xFFEFECE8)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(20.dp), tint = textMuted)
                }
            }
            Column {
                Text(text = "Evidence", color = textMuted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(text = "Suspect log", color = textColorDark, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            }
        }

        // weight(1f) inside the Column gives the list exactly the height left under the header, so
        // it scrolls within that space.
        LazyColumn(
            modifier = Modifier.fillMaxSize().weight(1f).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(text = "New observation", color = textColorDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // Each SuspectField writes straight into its own state holder, and the tag lets tests
            // find the field.
            item { SuspectField(suspectName, "Name or alias", "suspect_name_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor) }
            // With singleLine = false the description field starts at three lines and grows as
            // text is added.
            item { SuspectField(description, "Description", "suspect_description_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor, singleLine = false) }
            // ObservationAgeHeightItem is built with the age and height states and then invoked
            // inside this item through with(...) { invoke() }.
            item { with(ObservationAgeHeightItem(textColorDark, inputBgColor, primaryTerracotta, borderLightColor, ageState, textMuted, heightState)) { invoke() } }
            item { SuspectField(clothing, "Clothing", "suspect_clothing_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor) }
            item { SuspectField(distinctFeatures, "Distinct features", "suspect_features_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor) }
            item { SuspectField(skinTone, "Skin tone", "suspect_skin_tone_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor) }
            item { SuspectField(vehicle, "Vehicle", "suspect_vehicle_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor) }
            item { SuspectField(location, "Location", "suspect_location_field", textColorDark, inputBgColor, primaryTerracotta, borderLightColor) }
            // The switch writes shareOnSos directly, and that value is copied into the report on
            // save.
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Share with contacts on SOS", color = textColorDark, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(
                        checked = shareOnSos.value,
                        onCheckedChange = { shareOnSos.value = it },
                        colors = SwitchDefaults.colors(checkedTrackColor = primaryTerracotta)
                    )
                }
            }
            item {
                // ObservationActionsItem returns a function of the item scope, which is called
                // with this. It receives both camera launchers, the four recording and playback
                // lambdas, the audio launcher and the state holders.
                ObservationActionsItem(
                    context, cameraLauncher, cameraPermissionLauncher, borderLightColor, stopRecording, playRecording,
                    startRecording, audioPermissionLauncher, primaryTerracotta, textColorDark, photosCountState, stopPlayback,
                    isRecordingState, isPlayingState, voiceNoteAttachedState, audioFileState, recordingDurationState
                )(this)
            }
            item {
                // Saving needs a non-blank name or description, so a form with only, say, a
                // vehicle filled in cannot be saved.
                Button(
                    onClick = onSave,
                    enabled = suspectName.value.isNotBlank() || description.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("btn_save_observation"),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = primaryTerracotta)
                ) { Text("Save observation", color = Color.White, fontWeight = FontWeight.Bold) }
            }

            item {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "Saved observations", color = textColorDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            // The placeholder text is added only while the list is empty.
            if (reports.value.isEmpty()) {
                item { Text(text = "No observations yet.", color = textMuted, fontSize = 13.sp) }
            }
            // The "report_" prefix keeps these keys from clashing with evidence keys, since every
            // key in one LazyColumn must be unique.
            items(reports.value, key = { "report_${it.id}" }) { report ->
                SavedReportCard(report, textColorDark, textMuted, borderLightColor) { mainViewModel.deleteSuspectReport(report) }
            }

            item {
                Spacer(modifier = Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Evidence vault", color = textColorDark, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The button only opens the confirmation dialog; the data is cleared from that
                    // dialog.
                    TextButton(onClick = { showClearVaultDialog.value = true }, modifier = Modifier.testTag("btn_clear_vault")) {
                        Text("Clear vault", color = Color.Red)
                    }
                }
            }
            if (evidence.value.isEmpty()) {
                item { Text(text = "No evidence recorded yet.", color = textMuted, fontSize = 13.sp) }
            }
            // Keying by evidence id keeps each EvidenceCard, and the player it remembers, attached
            // to the same item when the list changes.
            items(evidence.value, key = { "evidence_${it.id}" }) { log ->
                EvidenceCard(log, context)
            }
            item { Spacer(modifier = Modifier.height(24.dp)) }
        }
    }

    // The dialog is drawn outside the Column. Confirm hides it and calls
    // clearAllVaultDataAndEvidences(), while cancel or tapping outside only hides it.
    if (showClearVaultDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearVaultDialog.value = false },
            title = { Text("Clear vault?") },
            text = { Text("This deletes all recorded evidence, location logs and saved observations on this device.") },
            confirmButton = {
                TextButton(onClick = {
                    showClearVaultDialog.value = false
                    mainViewModel.clearAllVaultDataAndEvidences()
                }) { Text("Clear", color = Color.Red) }
            },
            dismissButton = {
                TextButton(onClick = { showClearVaultDialog.value = false }) { Text("Cancel") }
            }
        )
    }
}

/**
 * The folder sits in the app's internal files directory. mkdirs() creates it when missing, and its
 * result is ignored because an existing folder is fine.
 */
private fun suspectEvidenceDir(context: Context): File =
    File(context.filesDir, "suspect_log").apply { mkdirs() }

/**
 * This shows a bold label over an outlined field that writes every edit straight into state. A
 * single-line field has a minimum of 1 line and a multi-line one a minimum of 3.
 */
@Composable
private fun SuspectField(
    state: MutableState<String>,
    label: String,
    tag: String,
    textColorDark: Color,
    inputBgColor: Color,
    primaryTerracotta: Color,
    borderLightColor: Color,
    singleLine: Boolean = true
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, Modifier.padding(bottom = 6.dp), textColorDark, 12.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it },
            modifier = Modifier.fillMaxWidth().testTag(tag),
            shape = RoundedCornerShape(12.dp),
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 3,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textColorDark,
                unfocusedTextColor = textColorDark,
                focusedContainerColor = inputBgColor,
                unfocusedContainerColor = inputBgColor,
                focusedBorderColor = primaryTerracotta,
                unfocusedBorderColor = borderLightColor
            )
        )
    }
}

@Composable
private fun SavedReportCard(
    report: SuspectReport,
    textColorDark: Color,
    textMuted: Color,
    borderLightColor: Color,
    onDelete: () -> Unit
) {
    // Each saved report is a white card with the text column on the left and a delete button on
    // the right.
    Card(
        modifier = Modifier.fillMaxWidth().testTag("suspect_report_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        border = BorderStroke(1.dp, borderLightColor)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank name shows as "Unknown person", so the card always has a title.
                Text(text = report.suspectName.ifBlank { "Unknown person" }, color = textColorDark, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (report.description.isNotBlank()) {
                    Text(text = report.description, color = textColorDark, fontSize = 13.sp)
                }
                // Blank fields are dropped and the rest are joined with " · ". Height gets a " cm"
                // suffix, so age "30" and height "170" give "Age: 30 · Height: 170 cm".
                val details = listOf(
                    "Age" to report.approxAge,
                    "Height" to report.height.takeIf { it.isNotBlank() }?.let { "$it cm" }.orEmpty(),
                    "Clothing" to report.clothing,
                    "Features" to report.distinctFeatures,
                    "Skin tone" to report.skinTone,
                    "Vehicle" to report.vehicle,
                    "Location" to report.location
                ).filter { it.second.isNotBlank() }.joinToString(" · ") { "${it.first}: ${it.second}" }
                if (details.isNotBlank()) {
                    Text(text = details, color = textMuted, fontSize = 12.sp)
                }
                // This lists only the attachments present; 2 photos with a voice note and sharing
                // on give "2 photo(s) · voice note · shared on SOS".
                val attachments = buildList {
                    if (report.photosCount > 0) add("${report.photosCount} photo(s)")
                    if (report.hasVoiceNote) add("voice note")
                    if (report.shareOnSos) add("shared on SOS")
                }.joinToString(" · ")
                // The time uses day, short month, year and 24-hour clock in the device locale,
                // followed by " · " and the attachments when there are any.
                Text(
                    text = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(Date(report.timestamp)) +
                        if (attachments.isNotBlank()) " · $attachments" else "",
                    color = textMuted,
                    fontSize = 11.sp
                )
            }
            // Deleting calls onDelete at once, with no confirmation step.
            IconButton(onClick = onDelete, modifier = Modifier.testTag("btn_delete_report")) {
                Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete observation", tint = Color.Red)
            }
        }
    }
}

/**
 * One recorded evidence item. Audio items play through AudioEvidencePlayer; each item keeps its
 * own player, released when the item leaves composition.
 */
@Composable
private fun EvidenceCard(evidence: EvidenceLog, context: Context) {
    // The state is keyed by evidence.id, so a card showing a different item starts with no player.
    val mediaPlayer = remember(evidence.id) { mutableStateOf<MediaPlayer?>(null) }
    // On leaving composition, or when the id changes, any player is released and cleared so no
    // audio keeps running for a card that is gone.
    DisposableEffect(evidence.id) {
        onDispose {
            mediaPlayer.value?.release()
            mediaPlayer.value = null
        }
    }
    Card(
        modifier = Modifier.fillMaxWidth().testTag("evidence_card"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp)) {
            // The evidence type is shown upper-cased as the card's label.
            Text(text = evidence.type.uppercase(), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            Text(
                text = SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.getDefault()).format(Date(evidence.timestamp)),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (evidence.noteContent.isNotBlank()) {
                Text(text = evidence.noteContent, fontSize = 12.sp)
            }
        }
        // The match ignores case, so a type such as "Audio_clip" also gets the player.
        if (evidence.type.contains("audio", ignoreCase = true)) {
            // The file's existence is checked on each recomposition, and the card counts as
            // playing whenever its state holds a player.
            AudioEvidencePlayer(
                fileAvailable = File(evidence.filePath).exists(),
                context = context,
                isPlayingAudio = mediaPlayer.value != null,
                evidence = evidence,
                mediaPlayer = mediaPlayer
            )
        } else {
            // Other types show only the file name: "/x/y/photo.jpg" shows as "photo.jpg".
            Text(
                text = evidence.filePath.substringAfterLast('/'),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(12.dp)
            )
        }
    }
}

/**
 * This is a ColumnScope extension so it can be called inside the Card's content. Its row holds the
 * play/stop button, a status line and the waveform bars.
 */
@Composable
private fun ColumnScope.AudioEvidencePlayer(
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
                        // A missing file only produces a Toast, and no player is created.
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
                                    // The path comes straight from the evidence record, and
                                    // prepare() runs synchronously, so it loads the file before
                                    // start().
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
                    // The icon follows isPlayingAudio. When the completion listener nulls the
                    // state, the card recomposes and Play comes back.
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
                    // This adds a 4 dp gap between the status text and the bars.
                    Spacer(modifier = Modifier.height(4.dp))
                    
                    // Waveform-style progress line representation
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // This draws 18 bars; 3 dp of spacing sits between each pair.
                        val bars = 18
                        // For example, a bar whose sine is 0 gets (0 + 1.2) × 12 = 14.4 dp, and
                        // the next bar, one radian further on, is taller or shorter.
                        for (i in 0 until bars) {
                            // Simulation of movement when playing to show continuous evidence playing
                            val height = if (isPlayingAudio) {
                                // The phase advances one radian every 150 ms. The bars move only
                                // when something else recomposes, since reading the clock is not
                                // observed state.
                                val offset = System.currentTimeMillis() / 150.0
                                // sin stays within [-1, 1], so bar heights run from 2.4 dp to 26.4
                                // dp. Each bar is shifted one radian from the last to make a wave.
                                ((sin(offset + i) + 1.2) * 12).toFloat().dp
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
