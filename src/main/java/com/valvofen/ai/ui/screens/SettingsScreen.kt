/*
 * Shows the Setup tab, where stored settings from MainViewModel are edited through local drafts
 * and written back by explicit Save buttons. The switch and chips instead write at once. Each flow
 * is collected as Compose state, and the drafts are remembered from those values. Two
 * LaunchedEffects scroll the LazyColumn to a section, one for the guided tour and one for a focus
 * request held in the view model. Both look up list positions in settingsTourItemIndex, so the
 * order of the first items in the LazyColumn must match that map. The tourTarget modifier reports
 * the bounds of the section the tour is pointing at.
 */
package com.valvofen.ai.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import android.widget.Toast
import com.valvofen.ai.ui.components.captureGuidedTourBounds
import com.valvofen.ai.ui.theme.HapticHelper
import com.valvofen.ai.ui.viewmodel.AuthViewModel
import com.valvofen.ai.ui.viewmodel.MainViewModel

// List positions of the guided-tour targets, used to scroll a target into view.
private val settingsTourItemIndex = mapOf("safe_word" to 1, "telegram" to 2, "fake_call" to 3)

/**
 * The Setup tab: safe word and disguise, Telegram delivery, fake call, medical info,
 * announcements, diagnostics, contact and log out.
 */
@Composable
fun SettingsScreen(
    mainViewModel: MainViewModel,
    authViewModel: AuthViewModel,
    guidedTourTarget: String?,
    onGuidedTourBounds: (String, Rect) -> Unit
) {
    // Used for toasts, haptics and the fake-call and contact items.
    val context = LocalContext.current
    // Held here so both effects can scroll the same list.
    val listState = rememberLazyListState()

    val safeWord = mainViewModel.safeWordConfig.collectAsState()
    val disguiseMode = mainViewModel.disguiseMode.collectAsState()
    val telegramBotToken = mainViewModel.telegramBotToken.collectAsState()
    val telegramChatId = mainViewModel.telegramChatId.collectAsState()
    val fakeCallerName = mainViewModel.fakeCallerName.collectAsState()
    val fakeCallerPhone = mainViewModel.fakeCallerPhone.collectAsState()
    val fakeCallDelay = mainViewModel.fakeCallDelay.collectAsState()
    val medicalInfo = mainViewModel.medicalInfo.collectAsState()
    val announcementsEnabled = mainViewModel.announcementsEnabled.collectAsState()
    val appErrors = mainViewModel.appErrors.collectAsState()
    val email = authViewModel.email.collectAsState()

    // These four drafts are keyed on their stored value. When the view model emits a new value,
    // such as after a save, the draft is rebuilt from it and any unsaved edit is dropped.
    val safeWordInput = remember(safeWord.value) { mutableStateOf(safeWord.value) }
    val botTokenInput = remember(telegramBotToken.value) { mutableStateOf(telegramBotToken.value) }
    val chatIdInput = remember(telegramChatId.value) { mutableStateOf(telegramChatId.value) }
    val medicalInput = remember(medicalInfo.value) { mutableStateOf(medicalInfo.value) }
    // These four are unkeyed. They take the stored value only at first composition, and later
    // emissions do not refresh them.
    val fakeCallerNameInput = remember { mutableStateOf(fakeCallerName.value) }
    val fakeCallerPhoneInput = remember { mutableStateOf(fakeCallerPhone.value) }
    // Passed into FakeCallSettings, which owns when it is set.
    val fakeCallerPhoneError = remember { mutableStateOf(false) }
    val selectedDelay = remember { mutableStateOf(fakeCallDelay.value) }

    // A section asked for from elsewhere. It is consumed after use, so it fires once per request.
    val settingsFocusTarget = mainViewModel.settingsFocusTarget.collectAsState()

    // Brings the tour's current target on screen so its bounds can be reported.
    LaunchedEffect(guidedTourTarget) {
        // A null or unknown target finds no index and does nothing. For example, "telegram" maps
        // to 2 and scrolls the Telegram card into view.
        settingsTourItemIndex[guidedTourTarget]?.let { listState.animateScrollToItem(it) }
    }
    // A section asked for from elsewhere (the Telegram or safe-word prompts) is scrolled to once.
    LaunchedEffect(settingsFocusTarget.value) {
        // Keyed on the value, so a new request restarts this effect. consumeSettingsFocusTarget
        // runs after the scroll, and also for a target with no index, so an unknown request is
        // cleared without scrolling.
        settingsFocusTarget.value?.let { target ->
            settingsTourItemIndex[target]?.let { listState.animateScrollToItem(it) }
            // Runs only after animateScrollToItem returns, because that call suspends until the
            // scroll ends.
            mainViewModel.consumeSettingsFocusTarget()
        }
    }

    // Item positions matter: header 0, safe word 1, Telegram 2, fake call 3, as
    // settingsTourItemIndex expects.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Index 0.
        item {
            Column(modifier = Modifier.padding(top = 16.dp)) {
                Text(
                    text = "Setup",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium.copy(fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium)
                )
                // A blank email falls back to a generic label instead of an empty line.
                Text(
                    text = email.value.ifBlank { "Signed in" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // 1. Safe word and disguise
        item {
            // Index 1. The tour modifier is applied before the test tag, and the tag is kept in
            // both cases.
            SettingsCard(Modifier.tourTarget("safe_word", guidedTourTarget, onGuidedTourBounds).testTag("settings_safe_word_card")) {
                SettingsCardTitle(Icons.Default.Lock, "Safe word & disguise")
                Text(
                    text = "Typing the safe word in the notes disguise opens the app.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Input longer than 30 characters is rejected whole, not cut short. A 31-character
                // paste leaves the field unchanged.
                OutlinedTextField(
                    value = safeWordInput.value,
                    onValueChange = { if (it.length <= 30) safeWordInput.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("settings_safe_word_field"),
                    label = { Text("Safe word") },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp)
                )
                // Saved trimmed, so " abc " is stored as "abc". The draft resets to the stored
                // value only if that value changes.
                Button(
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        mainViewModel.setSafeWord(safeWordInput.value.trim())
                        Toast.makeText(context, "Safe word saved.", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("settings_safe_word_save"),
                    shape = RoundedCornerShape(18.dp)
                ) { Text("Save safe word") }
                Text(
                    text = "Disguise mode",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Off is selected for every mode other than "NOTES", including unknown values,
                    // so exactly one chip is selected at a time. Tapping a chip writes the mode at
                    // once.
                    FilterChip(
                        selected = disguiseMode.value != "NOTES",
                        onClick = {
                            HapticHelper.vibrateCheckIn(context)
                            mainViewModel.setDisguiseMode("NONE")
                        },
                        label = { Text("Off") },
                        modifier = Modifier.testTag("disguise_none_chip")
                    )
                    FilterChip(
                        selected = disguiseMode.value == "NOTES",
                        onClick = {
                            HapticHelper.vibrateCheckIn(context)
                            mainViewModel.setDisguiseMode("NOTES")
                        },
                        label = { Text("Notes") },
                        modifier = Modifier.testTag("disguise_notes_chip")
                    )
                }
            }
        }

        // 2. Telegram delivery
        item {
            // Index 2.
            SettingsCard(Modifier.tourTarget("telegram", guidedTourTarget, onGuidedTourBounds).testTag("settings_telegram_card")) {
                SettingsCardTitle(Icons.AutoMirrored.Filled.Send, "Telegram")
                Text(
                    text = "SOS alerts, location and evidence are sent through your bot to this chat.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Trimmed on every keystroke, so a space typed at either end vanishes immediately,
                // e.g. "ab " becomes "ab". Only pasted text can keep an inner space.
                OutlinedTextField(
                    value = botTokenInput.value,
                    onValueChange = { botTokenInput.value = it.trim() },
                    modifier = Modifier.fillMaxWidth().testTag("settings_telegram_token_field"),
                    label = { Text("Bot token") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    shape = RoundedCornerShape(16.dp)
                )
                // The number keyboard is only an input hint. The value is not checked here.
                OutlinedTextField(
                    value = chatIdInput.value,
                    onValueChange = { chatIdInput.value = it.trim() },
                    modifier = Modifier.fillMaxWidth().testTag("settings_telegram_chat_field"),
                    label = { Text("Chat id") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(16.dp)
                )
                // Both values are written together, even if only one was edited.
                Button(
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        mainViewModel.setTelegramBotToken(botTokenInput.value)
                        mainViewModel.setTelegramChatId(chatIdInput.value)
                        Toast.makeText(context, "Telegram settings saved.", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("settings_telegram_save"),
                    shape = RoundedCornerShape(18.dp)
                ) { Text("Save Telegram") }
            }
        }

        // 3. Fake call
        item {
            // Uses Card directly, so the inner padded Column of SettingsCard is not applied around
            // FakeCallSettings. Index 3.
            Card(
                modifier = Modifier.fillMaxWidth().tourTarget("fake_call", guidedTourTarget, onGuidedTourBounds).testTag("settings_fake_call_card"),
                shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                // Receives the unkeyed drafts and the error flag, which keep their edits across
                // recompositions.
                FakeCallSettings(fakeCallerNameInput, mainViewModel, fakeCallerPhoneInput, context, fakeCallerPhoneError, selectedDelay)
            }
        }

        // 4. Medical info
        item {
            // Index 4, and not a tour target.
            SettingsCard(Modifier.testTag("settings_medical_card")) {
                SettingsCardTitle(Icons.Default.MedicalServices, "Medical info")
                // Same whole-input rejection as the safe word, with a 300-character cap.
                OutlinedTextField(
                    value = medicalInput.value,
                    onValueChange = { if (it.length <= 300) medicalInput.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("settings_medical_field"),
                    label = { Text("Blood group, allergies, conditions") },
                    minLines = 2,
                    shape = RoundedCornerShape(16.dp)
                )
                Button(
                    onClick = {
                        HapticHelper.vibrateCheckIn(context)
                        mainViewModel.setMedicalInfo(medicalInput.value.trim())
                        Toast.makeText(context, "Medical info saved.", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("settings_medical_save"),
                    shape = RoundedCornerShape(18.dp)
                ) { Text("Save medical info") }
            }
        }

        // 5. Announcements
        item {
            SettingsCard(Modifier.testTag("settings_announcements_card")) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        SettingsCardTitle(Icons.Default.Campaign, "Announcements")
                        Text(
                            text = "Safety notices from VALVOFEN.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Writes on every toggle, with no save step. checked follows the collected
                    // flow, so the switch moves only once the view model emits the new value.
                    Switch(
                        checked = announcementsEnabled.value,
                        onCheckedChange = {
                            HapticHelper.vibrateCheckIn(context)
                            mainViewModel.setAnnouncementsEnabled(it)
                        },
                        modifier = Modifier.testTag("settings_announcements_switch")
                    )
                }
            }
        }

        // Added only while errors exist. It sits after every tour target, so their indices do not
        // shift.
        if (appErrors.value.isNotEmpty()) {
            item { ErrorDiagnosticsItem(mainViewModel, appErrors) }
        }

        item { SettingsContactItem(context) }

        item {
            // Logs out on a single tap, with no confirmation.
            OutlinedButton(
                onClick = {
                    HapticHelper.vibrateCheckIn(context)
                    authViewModel.logout()
                },
                modifier = Modifier.fillMaxWidth().height(52.dp).testTag("settings_logout_button"),
                shape = RoundedCornerShape(24.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)
            ) {
                Icon(imageVector = Icons.AutoMirrored.Filled.Logout, contentDescription = null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(18.dp))
                // The leading spaces make the gap between the icon and the label.
                Text(text = "  Log out", color = MaterialTheme.colorScheme.error)
            }
        }
        // Keeps the last button clear of the list's bottom edge.
        item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}

// Reports this element's bounds while the guided tour points at id.
private fun Modifier.tourTarget(id: String, guidedTourTarget: String?, onGuidedTourBounds: (String, Rect) -> Unit): Modifier =
    if (guidedTourTarget == id) captureGuidedTourBounds(id, onGuidedTourBounds) else this

/**
 * The caller's modifier comes after fillMaxWidth, so tags and tour bounds apply to the full-width
 * card.
 */
@Composable
private fun SettingsCard(modifier: Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().then(modifier),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) { content() }
    }
}

/**
 * The icon has no description because the title next to it names the section.
 */
@Composable
private fun SettingsCardTitle(icon: ImageVector, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text = title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
    }
}
