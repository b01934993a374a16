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

// State readers and writers used by the app shell and the helpers behind
// the bottom navigation pill item.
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
 * MutableIntState is read through intValue, so the Int is never boxed.
 */
private fun readGuidedTourStep(state: MutableIntState) = state.intValue

private fun writeGuidedTourStep(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun readGuidedTourBounds(state: MutableState<Map<String, androidx.compose.ui.geometry.Rect>>) = state.value

internal fun writeGuidedTourBounds(state: MutableState<Map<String, androidx.compose.ui.geometry.Rect>>, map: Map<String, androidx.compose.ui.geometry.Rect>) {
    state.value = map
}

private fun readIsOnline(state: State<Boolean>) = state.value

private fun checkAccessAndLaunch(
    accessScope: CoroutineScope,
    isLoggedIn: State<Boolean>,
    isOnboardingCompleted: State<Boolean>,
    mainViewModel: MainViewModel,
    context: Context
) {
    // The access check starts only when the user is both logged in and onboarded; otherwise
    // nothing launches. The function returns before accessCheck finishes.
    if (readIsLoggedIn(isLoggedIn) && readIsOnboardingCompleted(isOnboardingCompleted)) {
        accessScope.launch {
            accessCheck(mainViewModel, context)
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
fun BottomNavPillItem(
    selected: Boolean,
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Over 300 ms the icon tint moves between white when selected and the brown colour at 65%
    // alpha when not.
    val contentColor = animateColorAsState(
        targetValue = if (selected) Color.White else Color(0xFF3D2314).copy(alpha = 0.65f),
        animationSpec = tween(300, easing = FastOutSlowInEasing)
    )
    // A medium-bouncy, low-stiffness spring overshoots 1.15 and settles, which gives the selection
    // bounce.
    val scale = animateFloatAsState(
        targetValue = if (selected) 1.15f else 1.0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        )
    )

    // graphicsLayer scales only the drawing, not the measured size, so a selected item grows by
    // 15% without moving its neighbours and may draw over them.
    Box(
        modifier = modifier
            .graphicsLayer(
                scaleX = readScale(scale),
                scaleY = readScale(scale)
            )
            .clip(RoundedCornerShape(24.dp))
            .clickable {
                // Every tap vibrates, including a tap on the item that is already selected, and
                // the vibration comes before onClick runs.
                HapticHelper.vibrateCheckIn(context)
                onClick()
            }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(24.dp),
            tint = readContentColor(contentColor)
        )
    }
}

private fun readContentColor(state: State<Color>) = state.value

private fun readScale(state: State<Float>) = state.value
