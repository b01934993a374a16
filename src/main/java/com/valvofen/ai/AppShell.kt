/*
 * Holds the app shell's small pieces: thin reader and writer functions for its state holders, a
 * gated launcher for the standby refresh, an animated navigation icon, two status banners and a
 * notes screen that acts as a disguise. The readers return the current value of a Compose State,
 * and the writers overwrite a MutableState in place. Reading a state this way during composition
 * makes the calling composable recompose when that state changes. The decoy screen keeps its own
 * note text. Any edit that contains the safe word, in any letter case, calls onUnlock, so control
 * leaves the disguise only through text typed by the user.
 */
package com.valvofen.ai

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvofen.ai.data.access.AccountAccessStatus
import com.valvofen.ai.data.database.EmergencySession
import com.valvofen.ai.ui.theme.HapticHelper
import com.valvofen.ai.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.platform.testTag

// Readers and writers of the app shell's state holders.
private fun readIsLoggedIn(state: State<Boolean>) = state.value

private fun readIsOnboardingCompleted(state: State<Boolean>) = state.value

private fun readDisguiseMode(state: State<String>) = state.value

private fun readIsNotesDisguiseVisible(state: State<Boolean>) = state.value

private fun readSafeWord(state: State<String>) = state.value

private fun readIsSafeWordConfigured(state: State<Boolean>) = state.value

private fun readFakeCallActive(state: State<Boolean>) = state.value

internal fun readFakeCallerName(state: State<String>) = state.value

private fun readFakeCallerPhone(state: State<String>) = state.value

private fun readActiveSession(state: State<EmergencySession?>) = state.value

private fun readAuthNotice(state: State<String?>) = state.value

private fun readTelegramSetupRequired(state: State<Boolean>) = state.value

private fun readSafeWordSetupRequired(state: State<Boolean>) = state.value

internal fun readAccountAccessStatus(state: State<AccountAccessStatus?>) = state.value

internal fun readSelectedTab(state: State<Int>) = state.value

private fun readIsShowingRightsScreen(state: State<Boolean>) = state.value

private fun readIsShowingSuspectLogScreen(state: State<Boolean>) = state.value

private fun readIsDashboardOverlayVisible(state: State<Boolean>) = state.value

/**
 * Reads intValue rather than value, so the step stays a primitive Int and is not boxed.
 */
private fun readGuidedTourStep(state: MutableIntState) = state.intValue

/**
 * A write here recomposes every composable that has read the step through readGuidedTourStep.
 */
private fun writeGuidedTourStep(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Maps string keys to on-screen rectangles for the guided tour.
 */
internal fun readGuidedTourBounds(state: MutableState<Map<String, androidx.compose.ui.geometry.Rect>>) = state.value

/**
 * Replaces the whole map instead of merging into it. A caller that adds one target must pass a map
 * that still holds the earlier entries, or those entries are lost.
 */
internal fun writeGuidedTourBounds(state: MutableState<Map<String, androidx.compose.ui.geometry.Rect>>, map: Map<String, androidx.compose.ui.geometry.Rect>) {
    state.value = map
}

private fun readIsOnline(state: State<Boolean>) = state.value

/**
 * Reads both flags once, at call time. If either flag later becomes true, nothing launches until
 * this function is called again.
 */
private fun checkAccessAndLaunch(
    accessScope: CoroutineScope,
    isLoggedIn: State<Boolean>,
    isOnboardingCompleted: State<Boolean>,
    mainViewModel: MainViewModel,
    context: Context
) {
    // The access check starts only when the user is both logged in and onboarded; otherwise
    // nothing launches. The function returns before refreshStandbyService finishes.
    if (readIsLoggedIn(isLoggedIn) && readIsOnboardingCompleted(isOnboardingCompleted)) {
        // The job belongs to accessScope, so cancelling that scope also cancels a refresh that is
        // still running.
        accessScope.launch {
            refreshStandbyService(mainViewModel, context)
        }
    }
}

private fun readFakeCallAccepted(state: MutableState<Boolean>) = state.value

private fun writeFakeCallAccepted(state: MutableState<Boolean>, accepted: Boolean) {
    state.value = accepted
}

private fun readPendingSosAfterPermission(state: MutableState<Boolean>) = state.value

private fun writePendingSosAfterPermission(state: MutableState<Boolean>, pending: Boolean) {
    state.value = pending
}

/**
 * A custom navigation pill item with spring selection scaling and dynamic colors.
 */
@Composable
fun NavIconItem(
    isSelected: Boolean,
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Captured during composition because the click lambda below needs a Context for the haptic
    // call.
    val context = LocalContext.current
    // Fades over 300 ms between white, when selected, and a 0.65-alpha tone, when not. Toggling
    // mid-fade continues from the current color.
    val contentColor = animateColorAsState(
        targetValue = if (isSelected) Color.White else Color(0xFF3D2314).copy(alpha = 0.65f),
        animationSpec = tween(300, easing = FastOutSlowInEasing)
    )
    // The medium-bouncy, low-stiffness spring overshoots past 1.15 on selection and settles back,
    // which gives the pop. Deselecting springs back to 1.0.
    val scale = animateFloatAsState(
        targetValue = if (isSelected) 1.15f else 1.0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        )
    )

    // The layer is applied first, so the clip and ripple scale with the icon. Scaling happens at
    // draw time, so the item's measured size and its neighbours' positions do not change.
    Box(
        modifier = modifier
            .graphicsLayer(
                scaleX = readScale(scale),
                scaleY = readScale(scale)
            )
            .clip(RoundedCornerShape(24.dp))
            .clickable {
                // Haptic feedback fires before onClick runs, so it is felt even if onClick changes
                // the screen.
                HapticHelper.vibrateCheckIn(context)
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // No visible text is drawn, so the label is passed as contentDescription to give screen
        // readers a name for the item.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(24.dp),
            tint = readContentColor(contentColor)
        )
    }
}

/**
 * Read during composition, so each animation frame recomposes NavIconItem.
 */
private fun readContentColor(state: State<Color>) = state.value

private fun readScale(state: State<Float>) = state.value

// Shown at the top of the app while the device has no network connection.
@Composable
fun OfflineWarningBanner() {
    // The test tag lets UI tests check whether the banner is present.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF3D2314))
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("offline_warning_banner"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has a null description because the text beside it already carries the message.
        Icon(imageVector = Icons.Default.Warning, contentDescription = null, tint = Color(0xFFFFC46B), modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            text = "You are offline. Online alerts and updates resume when the connection returns.",
            color = Color.White,
            fontSize = 14.sp
        )
    }
}

// Shown at the top of the app while account access is not confirmed as enabled.
@Composable
fun AppAccessLockBanner(status: AccountAccessStatus?) {
    // The else branch covers null and any status other than the two named ones. For example, a
    // null status gives the "could not be checked" message.
    val message = when (status) {
        AccountAccessStatus.CHECKING -> "Checking account access…"
        AccountAccessStatus.DISABLED -> "This account is disabled. Standby and community posting are off until access is restored."
        else -> "Account access could not be checked. Standby is paused until it can be verified."
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (status == AccountAccessStatus.DISABLED) Color(0xFF5A1521) else Color(0xFF533F42))
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("app_access_lock_banner"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = Icons.Default.Lock, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(text = message, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * Kept as a single top-level lambda, so the text field receives the same placeholder instance on
 * every recomposition.
 */
private val notePlaceholder: @Composable () -> Unit = { Text("Write a note... just start typing.", color = Color(0xFF98A2B3), fontSize = 18.sp, lineHeight = 28.sp) }

// A plain notes screen; typing the safe word into the note unlocks the app.
@Composable
fun DecoyDisguiseScreen(disguiseMode: String, safeWord: String, onUnlock: () -> Unit) {
    // Uses remember, not rememberSaveable, so the note is cleared on a configuration change or
    // when the screen leaves composition.
    var noteText by remember { mutableStateOf("") }
    // Normalised once per composition so matching ignores case and surrounding spaces. For
    // example, " Blue " becomes "BLUE".
    val cleanSafeWord = safeWord.uppercase().trim()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFFBEB))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "Quick Notes",
                    color = Color(0xFF78350F),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }

        }

        HorizontalDivider(thickness = 1.dp, color = Color(0xFFFDE68A))
        Spacer(Modifier.height(12.dp))

        // The handler is rebuilt only when the safe word or onUnlock changes. The isNotEmpty guard
        // matters because every string contains the empty string, so an empty safe word would
        // otherwise unlock on any keystroke. For example, with the safe word "BLUE", the input
        // "the blue sky" becomes "THE BLUE SKY" after uppercasing, which contains "BLUE", so
        // onUnlock runs. It runs again on each later edit while the word stays in the text.
        val onNoteChanged = remember(cleanSafeWord, onUnlock) {
            { input: String ->
                noteText = input
                if (cleanSafeWord.isNotEmpty() && input.uppercase().contains(cleanSafeWord)) {
                    onUnlock()
                }
            }
        }

        // Inside the Column, weight(1f) gives the field all the height left below the header,
        // divider and spacer. The transparent container and borders make it look like a plain page
        // rather than an input box.
        OutlinedTextField(
            value = noteText,
            onValueChange = onNoteChanged,
            modifier = Modifier
                .fillMaxSize()
                .weight(1f),
            placeholder = notePlaceholder,
            colors = OutlinedTextFieldDefaults.colors(
                unfocusedTextColor = Color(0xFF451A03),
                focusedTextColor = Color(0xFF451A03),
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent
            )
        )

    }
}

/**
 * Reads note text held in a MutableState, for code that keeps the note outside the composable.
 */
private fun decoyNoteText(noteText: MutableState<String>): String {
    return noteText.value
}

/**
 * Overwrites the note text, which recomposes anything that reads it.
 */
private fun setDecoyNoteText(noteText: MutableState<String>, s: String) {
    noteText.value = s
}

// Typing the safe word into the decoy note unlocks the real app.
private fun onDecoyInput(cleanSafeWord: String, onUnlock: () -> Unit, noteText: MutableState<String>, input: String) {
    // The text is stored before the check, so the field shows what was typed even when the same
    // input unlocks.
    setDecoyNoteText(noteText, input)
    // Matching requires the whole trimmed input to equal the safe word, ignoring case. For
    // example, with "BLUE", the input "  blue " unlocks but "blue sky" does not. Only the input is
    // trimmed here, so cleanSafeWord must already be trimmed. The length check stops an empty safe
    // word from matching blank input.
    if (cleanSafeWord.length > 0 && input.trim().equals(cleanSafeWord, ignoreCase = true)) {
        onUnlock()
    }
}
