/*
 * Hosts the whole app UI in one activity: MainActivity sets a Material theme and hands everything
 * to ValvofenApp, which reads state from four view models and decides what to draw. Login,
 * onboarding, account access, the notes decoy and the fake-call flag together choose between the
 * onboarding flow, the decoy screen and the tabbed main screens with their bottom bar. Banners,
 * dialogs, the fake-call screens and the guided tour are layered on top by their order in one Box.
 * Launch and resume effects refresh account access, start or stop the standby service and ask for
 * missing permissions. Intent extras from widgets or the SOS notification become fake-call, SOS or
 * stop actions, and an SOS that waits on a permission prompt is handed to the launcher callback
 * through a shared pending flag.
 */
package com.valvofen.ai

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valvofen.ai.data.access.AccountAccessStatus
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.notification.ValvofenStandbyService
import com.valvofen.ai.ui.components.GuidedTourOverlay
import com.valvofen.ai.ui.components.captureGuidedTourBounds
import com.valvofen.ai.ui.components.guidedTourSteps
import com.valvofen.ai.ui.screens.CommunityScreen
import com.valvofen.ai.ui.screens.ContactsScreen
import com.valvofen.ai.ui.screens.DashboardScreen
import com.valvofen.ai.ui.screens.FakeCallScreen
import com.valvofen.ai.ui.screens.OnboardingScreen
import com.valvofen.ai.ui.screens.RightsScreen
import com.valvofen.ai.ui.screens.SettingsScreen
import com.valvofen.ai.ui.screens.SituationScreen
import com.valvofen.ai.ui.screens.SuspectLogScreen
import com.valvofen.ai.ui.viewmodel.AuthViewModel
import com.valvofen.ai.ui.viewmodel.CommunityViewModel
import com.valvofen.ai.ui.viewmodel.MainViewModel
import com.valvofen.ai.ui.viewmodel.SituationViewModel
import com.valvofen.ai.util.NetworkMonitor
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is switched on before setContent, so content draws behind the system bars;
        // the Scaffold padding, the navigation-bar insets on the bottom bar and the system-bar
        // insets on the call overlay keep controls clear of them.
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                ValvofenApp()
            }
        }
    }
}

/*
 * Top-level ValvofenApp composable. It wires the view models, collects their state,
 * runs the launch effects and builds the main scaffold with the onboarding, dashboard,
 * overlays and guided tour.
 */
@Composable
fun ValvofenApp() {
    // The context serves permission checks, toasts, the standby service and the intent lookup; the
    // intent lookup only finds an intent when this context is a ComponentActivity.
    val context = LocalContext.current
    // viewModel() scopes these to the activity, so the same four instances survive recomposition
    // and configuration changes and are the ones handed to every child screen below.
    val authViewModel: AuthViewModel = viewModel()
    val mainViewModel: MainViewModel = viewModel()
    val situationViewModel: SituationViewModel = viewModel()
    val communityViewModel: CommunityViewModel = viewModel()
    
    // Each collectAsState turns a view-model StateFlow into Compose state, so any change
    // recomposes ValvofenApp and re-evaluates every branch below.
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val isOnboardingCompleted by authViewModel.isOnboardingCompleted.collectAsState()
    val disguiseMode by mainViewModel.disguiseMode.collectAsState()
    val isNotesDisguiseVisible by mainViewModel.isNotesDisguiseVisible.collectAsState()
    val safeWord by mainViewModel.safeWordConfig.collectAsState()
    val isSafeWordConfigured by mainViewModel.isSafeWordConfigured.collectAsState()
    val fakeCallActive by mainViewModel.fakeCallActive.collectAsState()
    val fakeCallerName by mainViewModel.fakeCallerName.collectAsState()
    val fakeCallerPhone by mainViewModel.fakeCallerPhone.collectAsState()
    val activeSession by mainViewModel.activeSession.collectAsState()
    val authNotice by authViewModel.authNotice.collectAsState()
    val telegramSetupRequired by mainViewModel.telegramSetupRequired.collectAsState()
    val safeWordSetupRequired by mainViewModel.safeWordSetupRequired.collectAsState()
    val accountAccessStatus by mainViewModel.accountAccessStatus.collectAsState()

    // Remembered so one SessionManager is built per composition entry; it holds the persisted
    // tour-completed flag that is read here and written by the tour callbacks.
    val sessionManager = remember { SessionManager(context) }

    // currentTab is a plain index: 0 Home, 1 SOS, 2 Chat, 3 Setup, 4 Contacts, matching both the
    // bottom bar items and the when inside AnimatedContent.
    val currentTab by mainViewModel.currentTab.collectAsState()
    val isShowingRightsScreen by mainViewModel.isShowingRightsScreen.collectAsState()
    val isShowingSuspectLogScreen by mainViewModel.isShowingSuspectLogScreen.collectAsState()
    val isDashboardOverlayVisible by mainViewModel.isDashboardOverlayVisible.collectAsState()
    // Step -1 means the tour is hidden and any value from 0 is a position in guidedTourSteps;
    // rememberSaveable keeps the step across activity recreation, and a tour already marked
    // complete starts at -1.
    var guidedTourStep by rememberSaveable {
        mutableIntStateOf(if (sessionManager.isGuidedTourCompleted) -1 else 0)
    }
    // Screen rectangles of tour targets keyed by target id, filled in by the screens and the
    // bottom bar as they lay out; each report builds a new map with +, so a later rectangle for an
    // id replaces the earlier one.
    var guidedTourBounds by remember { mutableStateOf(emptyMap<String, Rect>()) }
    // getOrNull yields null for -1 or any out-of-range step, so the target is null whenever no
    // tour step is active.
    val guidedTourTarget = guidedTourSteps.getOrNull(guidedTourStep)?.targetId

    // Remembered so the monitor is built once per composition entry; its isOnline state only
    // drives the offline banner.
    val networkMonitor = remember { NetworkMonitor(context) }
    val isOnline by networkMonitor.isOnline.collectAsState()

    // LifecycleEventEffect's callback is not a suspend block, so the suspending
    // refreshAccountAccess is launched in this composition-scoped coroutine scope.
    val accessScope = rememberCoroutineScope()
    // Re-check account access whenever the app comes back to the foreground
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The two flags are read when the resume event fires, so a user who is logged out or still
        // onboarding triggers no access check.
        if (isLoggedIn && isOnboardingCompleted) {
            accessScope.launch {
                // Only an ENABLED result keeps the standby service running; every other status
                // stops it, so a change of access takes effect on the next resume.
                if (mainViewModel.refreshAccountAccess() == AccountAccessStatus.ENABLED) {
                    ValvofenStandbyService.start(context)
                } else {
                    ValvofenStandbyService.stop(context)
                }
            }
        }
    }

    // Show the auth notice once, then clear it
    LaunchedEffect(authNotice) {
        // A null notice skips the let block, so consuming the notice, which re-runs this effect
        // with a new key, does not show a second toast.
        authNotice?.let {
            android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_LONG).show()
            authViewModel.consumeAuthNotice()
        }
    }

    // Plain remember, not saveable: it only separates the ringing overlay from the answered call
    // screen, and both decline paths set it back to false so the next fake call rings again.
    var fakeCallAccepted by remember { mutableStateOf(false) }

    // Built once; POST_NOTIFICATIONS is added only on API 33 and later, where it is a runtime
    // permission.
    val requiredPermissions = remember {
        buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
    }
    // Set only by the PROMPT_PERMISSIONS_BEFORE_SOS path just before launching the request and
    // cleared in the result callback, so a permission dialog opened by the login effect does not
    // start SOS.
    var pendingSosAfterPermissionCheck by remember { mutableStateOf(false) }
    // The result map covers only the permissions that were requested, which is why the SOS check
    // below asks the system again instead of reading this map.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Either fine or coarse location is enough
        val locationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false ||
                              permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        // Location granted in this request tells the view model and shows a short confirmation; a
        // refusal shows nothing here.
        if (locationGranted) {
            mainViewModel.onLocationPermissionGranted()

            android.widget.Toast.makeText(context, "Location enabled.", android.widget.Toast.LENGTH_SHORT).show()
        }

        // The flag is cleared before the checks, so each deferred SOS is attempted once per
        // request whatever the outcome.
        if (pendingSosAfterPermissionCheck) {
            pendingSosAfterPermissionCheck = false
            // Permissions granted earlier were not in the requested array and so are absent from
            // the result map; ContextCompat covers them too. Example: camera granted before,
            // location and audio granted now, so all three pass and SOS starts.
            val hasLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                              ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val hasAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            // Notification permission is not needed for SOS; missing location, microphone or
            // camera only shows a toast and SOS is not started.
            if (hasLocation && hasAudio && hasCamera) {
                mainViewModel.triggerSOS()
            } else {
                android.widget.Toast.makeText(context, "Allow location, microphone, and camera for SOS.", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Once login and onboarding are done, refresh account access and request missing permissions.
    LaunchedEffect(isLoggedIn, isOnboardingCompleted) {
        // Keyed on both flags, so it runs on entry and again whenever either changes, such as when
        // onboarding is finished.
        if (isLoggedIn && isOnboardingCompleted) {
            // refreshAccountAccess suspends inside this effect; starting the service and prompting
            // for permissions happen only for an ENABLED account.
            if (mainViewModel.refreshAccountAccess() == AccountAccessStatus.ENABLED) {
                ValvofenStandbyService.start(context)
                val hasLoc = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                             ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                // Permission granted before this launch never passes through the launcher
                // callback, so the view model is told here as well.
                if (hasLoc) {
                    mainViewModel.onLocationPermissionGranted()
                }
                // Only the missing permissions are requested; when all are already granted the
                // launcher is not opened at all.
                val missing = requiredPermissions.filter {
                    ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                }.toTypedArray()
                if (missing.isNotEmpty()) {
                    permissionLauncher.launch(missing)
                }
            } else {
                // Any other status stops the standby service that ValvofenApplication starts when
                // the process is created.
                ValvofenStandbyService.stop(context)
            }
        }
    }

    // Handle incoming intents from Home Screen Widgets & Foreground SOS Notification
    LaunchedEffect(Unit) {
        // Extras come from the activity's launch intent; if the context is not a ComponentActivity
        // both values are null and no branch matches.
        val activity = context as? ComponentActivity
        val intent = activity?.intent
        // Only the first matching extra is acted on, in this order: fake call, widget SOS,
        // notification SOS, widget stop, then the permission prompt before SOS.
        when {
            intent?.getBooleanExtra("OPEN_FAKE_CALL", false) == true -> {
                // Each handled extra is removed so that a later run of this effect on the same
                // intent, such as after the activity is recreated, does not repeat the action.
                intent?.removeExtra("OPEN_FAKE_CALL")
                mainViewModel.scheduleFakeCall()
            }
            intent?.getBooleanExtra("TRIGGER_SOS_FROM_WIDGET", false) == true -> {
                // Both SOS extras are cleared in either SOS branch, so an intent carrying both
                // cannot start SOS a second time.
                intent?.removeExtra("TRIGGER_SOS_FROM_WIDGET")
                intent?.removeExtra("TRIGGER_SOS_FROM_NOTIFICATION")
                mainViewModel.triggerSOS()
            }
            intent?.getBooleanExtra("TRIGGER_SOS_FROM_NOTIFICATION", false) == true -> {
                intent?.removeExtra("TRIGGER_SOS_FROM_WIDGET")
                intent?.removeExtra("TRIGGER_SOS_FROM_NOTIFICATION")
                mainViewModel.triggerSOS()
            }
            intent?.getBooleanExtra("STOP_SOS_FROM_WIDGET", false) == true -> {
                intent?.removeExtra("STOP_SOS_FROM_WIDGET")
                mainViewModel.forceCloseSession()
            }
            intent?.getBooleanExtra("PROMPT_PERMISSIONS_BEFORE_SOS", false) == true -> {
                intent?.removeExtra("PROMPT_PERMISSIONS_BEFORE_SOS")
                // With every permission in place SOS starts at once; otherwise the start is handed
                // to the launcher callback, which rechecks location, microphone and camera.
                val missing = requiredPermissions.filter {
                    ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                }.toTypedArray()
                if (missing.isNotEmpty()) {
                    // Must be set before launch, because the callback reads it when the result
                    // comes back.
                    pendingSosAfterPermissionCheck = true
                    permissionLauncher.launch(missing)
                } else {
                    mainViewModel.triggerSOS()
                }
            }
        }
    }
    
    // With access enabled, record app activity, reload config and restart an unfinished guided tour.
    LaunchedEffect(isLoggedIn, isOnboardingCompleted) {
        // accountAccessStatus is not a key, so this block uses the value collected when the effect
        // starts and does not re-run when only that status changes.
        if (isLoggedIn && isOnboardingCompleted && accountAccessStatus == AccountAccessStatus.ENABLED) {
            authViewModel.refreshAppActivity()
            mainViewModel.refreshConfigFromSession()
            // The tour is restarted at step 0 only when the persisted flag says it is unfinished
            // and no step is active, so a tour already in progress keeps its step.
            if (!sessionManager.isGuidedTourCompleted && guidedTourStep < 0) {
                guidedTourStep = 0
            }
        }
    }

    // Children of the Box inside are drawn in declaration order, so the dialogs, fake-call layer
    // and tour overlay declared last sit above the main content; the dashboard overlay and a fake
    // call drop the Scaffold's top and bottom padding so they reach the screen edges.
    Scaffold(
        modifier = Modifier.fillMaxSize()
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    top = if (isDashboardOverlayVisible || fakeCallActive) 0.dp else innerPadding.calculateTopPadding(),
                    bottom = if (isDashboardOverlayVisible || fakeCallActive) 0.dp else innerPadding.calculateBottomPadding(),
                )
        ) {
            // The banners draw over the screens (zIndex), but not over the decoy notes screen.
            val isDecoyShown = disguiseMode == "NOTES" && isSafeWordConfigured && isNotesDisguiseVisible
            // 1. Network Offline Warning Banner (clamped to inner padding)
            AnimatedVisibility(
                visible = !isOnline && isLoggedIn && isOnboardingCompleted && !fakeCallActive && !isDecoyShown && accountAccessStatus == AccountAccessStatus.ENABLED,
                enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
                modifier = Modifier.align(Alignment.TopCenter).zIndex(1f)
            ) {
                // This is shown only for an enabled account that is offline and not in a fake
                // call or behind the decoy notes screen.
                OfflineWarningBanner()
            }

            // Shown for a logged-in, onboarded user whose status is anything but ENABLED, with the
            // same fake-call and decoy exclusions as the offline banner; since one banner needs
            // ENABLED and the other excludes it, the two never show together.
            AnimatedVisibility(
                visible = isLoggedIn &&
                    isOnboardingCompleted &&
                    accountAccessStatus != AccountAccessStatus.ENABLED &&
                    !fakeCallActive &&
                    !isDecoyShown,
                enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
                modifier = Modifier.align(Alignment.TopCenter).zIndex(1f),
            ) {
                // Receives the same status value that made it visible.
                AppAccessLockBanner(accountAccessStatus)
            }

            // 2. Main, Disguise or Onboarding contents
            if (isLoggedIn && isOnboardingCompleted) {
                // Same test as isDecoyShown: the notes decoy replaces the app only when the mode
                // is NOTES, a safe word is configured and the view model marks the decoy visible.
                if (disguiseMode == "NOTES" && isSafeWordConfigured && isNotesDisguiseVisible) {
                    // Recorded for crash reports: ValvofenApplication's handler prints
                    // lastActiveScreen on its Screen line.
                    ValvofenApplication.lastActiveScreen = "DecoyDisguise"
                    // The decoy gets the mode and the safe word; its callback dismisses the
                    // disguise through the view model, which makes this branch false on the next
                    // recomposition.
                    DecoyDisguiseScreen(disguiseMode, safeWord) {
                        mainViewModel.dismissNotesDisguise()
                    }
                } else {
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Rights, suspect log and the dashboard overlay take the whole area,
                        // hiding the bottom bar and dropping the bottom gap kept for it; that 96
                        // dp gap equals the 76 dp bar plus its 20 dp padding.
                        val isFullScreenMenu =
                            isShowingRightsScreen ||
                                isShowingSuspectLogScreen ||
                                isDashboardOverlayVisible
                        // Primary Screen Content
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(bottom = if (isFullScreenMenu) 0.dp else 96.dp),
                        ) {
                            // Rights is tested before the suspect log, so if both flags are set
                            // the rights screen wins; neither of them uses the tab animation.
                            when {
                                isShowingRightsScreen -> {
                                    RightsScreen(mainViewModel = mainViewModel)
                                }
                                isShowingSuspectLogScreen -> {
                                    SuspectLogScreen(mainViewModel = mainViewModel)
                                }
                                else -> {
                                    // Direction comes from comparing tab indexes: going to a
                                    // higher index, say 0 to 2, slides new content in from a
                                    // quarter width on the right and the old one out to the left,
                                    // and going lower reverses both; slides last 400 ms and fades
                                    // 250 ms.
                                    AnimatedContent(
                                        targetState = currentTab,
                                        modifier = Modifier.fillMaxSize(),
                                        transitionSpec = {
                                            if (targetState > initialState) {
                                                (slideInHorizontally(animationSpec = tween(400), initialOffsetX = { it / 4 }) + fadeIn(animationSpec = tween(250))) togetherWith
                                                        (slideOutHorizontally(animationSpec = tween(400), targetOffsetX = { -it / 4 }) + fadeOut(animationSpec = tween(250)))
                                            } else {
                                                (slideInHorizontally(animationSpec = tween(400), initialOffsetX = { -it / 4 }) + fadeIn(animationSpec = tween(250))) togetherWith
                                                        (slideOutHorizontally(animationSpec = tween(400), targetOffsetX = { it / 4 }) + fadeOut(animationSpec = tween(250)))
                                            }
                                        },
                                        label = "MenuTransition"
                                    ) { tab ->
                                        val onGuidedTourBounds: (String, Rect) -> Unit = { id, rect ->
                                            guidedTourBounds = guidedTourBounds + (id to rect)
                                        }
                                        // Index 3 and any value other than 0, 1, 2 and 4
                                        // falls through to Settings.
                                        when (tab) {
                                            // Only Dashboard, Contacts and Settings receive the
                                            // tour target and the bounds callback, so only targets
                                            // on those screens and the bottom bar can report
                                            // rectangles.
                                            0 -> DashboardScreen(mainViewModel, authViewModel, guidedTourTarget, onGuidedTourBounds)
                                            1 -> SituationScreen(situationViewModel, mainViewModel)
                                            2 -> CommunityScreen(communityViewModel, mainViewModel)
                                            4 -> ContactsScreen(mainViewModel, guidedTourTarget, onGuidedTourBounds)
                                            else -> SettingsScreen(mainViewModel, authViewModel, guidedTourTarget, onGuidedTourBounds)
                                        }
                                    }
                                }
                            }
                        }

                        // The bar is composed only outside full-screen menus, aligned to the
                        // bottom and padded by the navigation-bar insets.
                        if (!isFullScreenMenu) {
                            // Bottom Navigation (fixed at bottom)
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 20.dp,
                                    )
                                    .windowInsetsPadding(WindowInsets.navigationBars)
                                    .then(
                                        if (guidedTourTarget == "navigation") {
                                            // The capture modifier is attached only while the tour
                                            // points at the navigation target; for every other
                                            // step the bar gets a plain Modifier.
                                            Modifier.captureGuidedTourBounds("navigation") { id, rect ->
                                                guidedTourBounds = guidedTourBounds + (id to rect)
                                            }
                                        } else Modifier,
                                    )
                                    .testTag("primary_bottom_navigation"),
                            ) {
                                // The corner radius of 38 dp is half the 76 dp height, so the
                                // bar's ends are fully round.
                                Surface(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(76.dp),
                                    shape = RoundedCornerShape(38.dp),
                                    color = Color(0xB8FDF8F5),
                                    border = BorderStroke(1.5.dp, Color.White.copy(alpha = 0.85f)),
                                    shadowElevation = 8.dp
                                ) {
                                    // Five items spread by SpaceBetween; the index each passes to
                                    // selectTab is the same index the when above maps to a screen,
                                    // so both places must keep the same order.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 20.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Home Icon
                                        NavIconItem(
                                            icon = Icons.Default.Home,
                                            label = "Home",
                                            isSelected = currentTab == 0,
                                            onClick = { mainViewModel.selectTab(0) },
                                        )
                                        // Emergency Alert Icon
                                        NavIconItem(
                                            icon = Icons.Default.Info,
                                            label = "SOS",
                                            isSelected = currentTab == 1,
                                            onClick = { mainViewModel.selectTab(1) },
                                        )
                                        // Message Icon
                                        NavIconItem(
                                            icon = Icons.AutoMirrored.Filled.Message,
                                            label = "Chat",
                                            isSelected = currentTab == 2,
                                            onClick = { mainViewModel.selectTab(2) },
                                        )
                                        // Settings Icon
                                        NavIconItem(
                                            icon = Icons.Default.Settings,
                                            label = "Setup",
                                            isSelected = currentTab == 3,
                                            onClick = { mainViewModel.selectTab(3) },
                                        )
                                        // Contacts Icon
                                        NavIconItem(
                                            icon = Icons.Default.Person,
                                            label = "Contacts",
                                            isSelected = currentTab == 4,
                                            onClick = { mainViewModel.selectTab(4) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Recorded for crash reports before onboarding is drawn.
                ValvofenApplication.lastActiveScreen = "Onboarding"
                // Onboarding receives dismissNotesDisguise as its third argument, the same action
                // the decoy screen uses to exit.
                OnboardingScreen(authViewModel, mainViewModel, { mainViewModel.dismissNotesDisguise() })
            }

            // Shown while the view model flags the Telegram contact setup as missing; dismissing
            // only clears that flag through the view model.
            if (telegramSetupRequired) {
                AlertDialog(
                    onDismissRequest = { mainViewModel.dismissTelegramSetupRequirement() },
                    icon = { Icon(imageVector = Icons.Default.Info, contentDescription = null) },
                    title = { Text("Connect Telegram") },
                    text = {
                        Text(
                            "Telegram is turned on, but no emergency contact is connected. " +
                                "Get a Valvofen Telegram link and invite them before turning this setting on."
                        )
                    },
                    confirmButton = { TelegramSetupButtons(mainViewModel) },
                )
            }

            // Shown while the view model flags a missing decoy word; Set Word clears the flag and
            // then opens protection settings, while the other button and outside taps only clear
            // it.
            if (safeWordSetupRequired) {
                AlertDialog(
                    onDismissRequest = { mainViewModel.dismissSafeWordSetupRequirement() },
                    icon = { Icon(imageVector = Icons.Default.Info, contentDescription = null) },
                    title = { Text("Set a decoy exit word") },
                    text = {
                        Text(
                            "Ghost Mode needs a private word before it can open a normal decoy screen. " +
                                "The word will unlock Valvofen again, even if you type it differently."
                        )
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            mainViewModel.dismissSafeWordSetupRequirement()
                            mainViewModel.openProtectionSettings()
                        }) {
                            Text("Set Word")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { mainViewModel.dismissSafeWordSetupRequirement() }) {
                            Text("Choose Another Mode")
                        }
                    },
                )
            }

            // Declared after the main content and dialogs, so the fake-call layer draws over them;
            // while it is active the banners are hidden and the Scaffold padding is dropped.
            if (fakeCallActive) {
                // The answered screen swaps a blank caller name or number for fixed fallbacks,
                // while the ringing overlay below shows the raw values.
                if (fakeCallAccepted) {
                    // Active Call screen
                    FakeCallScreen(
                        callerName = fakeCallerName.takeIf { it.isNotBlank() } ?: "Safety call",
                        callerPhone = fakeCallerPhone.takeIf { it.isNotBlank() } ?: "112",
                        onEndCall = {
                            mainViewModel.declineFakeCall()
                            fakeCallAccepted = false
                        }
                    )
                } else {
                    // Incoming call overlay: caller details at top, buttons at bottom
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(0xFF1C1F2B))
                            .windowInsetsPadding(WindowInsets.systemBars)
                            .padding(28.dp)
                            .testTag("incoming_fake_call_screen"),
                        verticalArrangement = Arrangement.SpaceBetween,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Top-aligned caller info
                        Column(
                            modifier = Modifier.padding(top = 72.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Caller details stay at the top and the controls at the bottom
                            // because the outer Column uses SpaceBetween.
                            Text(
                                text = "Incoming call",
                                color = Color(0xFFD4D7E5),
                                fontSize = 20.sp
                            )
                            Spacer(modifier = Modifier.height(28.dp))
                            Text(
                                text = fakeCallerName,
                                color = Color(0xFFF3F4FB),
                                fontSize = 38.sp,
                                fontWeight = FontWeight.Normal
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = "Mobile $fakeCallerPhone",
                                color = Color(0xFFC5C8D6),
                                fontSize = 20.sp
                            )
                            Spacer(modifier = Modifier.height(28.dp))
                            Surface(
                                modifier = Modifier.size(122.dp),
                                shape = androidx.compose.foundation.shape.CircleShape,
                                color = Color(0xFF845011)
                            ) {
                                Box(contentAlignment = Alignment.Center) {
                                    // The avatar shows the first character of the caller name,
                                    // upper-cased.
                                    Text(
                                        text = fakeCallerName.take(1).uppercase(),
                                        color = Color.White,
                                        fontSize = 48.sp
                                    )
                                }
                            }
                        }

                        // Bottom controls
                        Column(
                            verticalArrangement = Arrangement.spacedBy(28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.padding(bottom = 20.dp)
                        ) {
                            // The Message button only shows a toast and leaves the call state as
                            // it is.
                            OutlinedButton(
                                onClick = {
                                    android.widget.Toast.makeText(
                                        context,
                                        "Message simulation opened.",
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                },
                                modifier = Modifier
                                    .height(58.dp)
                                    .testTag("fake_call_message_button"),
                                shape = RoundedCornerShape(28.dp),
                                border = BorderStroke(1.dp, Color(0xFF4A4F5F)),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = Color(0xFFD7DBF0)
                                )
                            ) { Text("Message") }

                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Decline
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Declining ends the call in the view model and resets the
                                    // local flag, the same pair of steps as ending an answered
                                    // call.
                                    IconButton(
                                        onClick = {
                                            mainViewModel.declineFakeCall()
                                            fakeCallAccepted = false
                                        },
                                        modifier = Modifier
                                            .size(92.dp)
                                            .background(Color(0xFFF0645B), androidx.compose.foundation.shape.CircleShape)
                                            .testTag("decline_fake_call_button")
                                    ) {
                                        Icon(imageVector = Icons.Default.CallEnd, contentDescription = "Decline call", tint = Color(0xFF19100E))
                                    }
                                    Spacer(modifier = Modifier.height(10.dp))
                                    Text(text = "Decline", color = Color(0xFFF1F2FA), fontSize = 18.sp)
                                }
                                
                                // Accept
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Answering only flips local state; the view model is not told
                                    // at this point, so fakeCallActive stays true.
                                    IconButton(
                                        onClick = {
                                            fakeCallAccepted = true
                                        },
                                        modifier = Modifier
                                            .size(92.dp)
                                            .background(Color(0xFF5BC277), androidx.compose.foundation.shape.CircleShape)
                                            .testTag("accept_fake_call_button")
                                    ) {
                                        Icon(imageVector = Icons.Default.Call, contentDescription = "Answer call", tint = Color(0xFF07150B))
                                    }
                                    Spacer(modifier = Modifier.height(10.dp))
                                    Text(text = "Answer", color = Color(0xFFF1F2FA), fontSize = 18.sp)
                                }
                            }
                        }
                    }
                }
            }

            // The overlay waits until its target has reported a rectangle, so it never points at
            // an unmeasured spot; a step with no target and the dashboard_start step need no
            // rectangle.
            val targetReady = guidedTourTarget == null ||
                guidedTourTarget == "dashboard_start" ||
                guidedTourTarget in guidedTourBounds
            // The tour stays hidden during the Telegram dialog, a fake call, an active session or
            // the dashboard overlay, but its step is kept, so it reappears where it stopped once
            // these clear.
            val canShowGuidedTour = isLoggedIn &&
                isOnboardingCompleted &&
                guidedTourStep >= 0 &&
                targetReady &&
                !telegramSetupRequired &&
                !fakeCallActive &&
                activeSession == null &&
                !isDashboardOverlayVisible
            if (canShowGuidedTour) {
                // targetBounds is null when the step has no target or no rectangle has been
                // captured for it, which can happen for dashboard_start since it counts as ready
                // without bounds.
                GuidedTourOverlay(
                    stepIndex = guidedTourStep,
                    targetBounds = guidedTourTarget?.let { guidedTourBounds[it] },
                    onPrevious = {
                        if (guidedTourStep > 0) {
                            // Back moves one step and switches to that step's tab; at step 0 it
                            // does nothing.
                            val previous = guidedTourStep - 1
                            guidedTourStep = previous
                            mainViewModel.selectTab(guidedTourSteps[previous].tab)
                        }
                    },
                    onNext = {
                        if (guidedTourStep == guidedTourSteps.lastIndex) {
                            // Next on the last step saves the completed flag, so later launches
                            // start at -1, and hides the tour now.
                            sessionManager.isGuidedTourCompleted = true
                            guidedTourStep = -1
                        } else {
                            val next = guidedTourStep + 1
                            guidedTourStep = next
                            val step = guidedTourSteps[next]
                            // The telegram step opens Telegram settings through the view model
                            // instead of selecting a tab; every other step selects the tab stored
                            // with it.
                            if (step.targetId == "telegram") {
                                mainViewModel.openTelegramSettings()
                            } else {
                                mainViewModel.selectTab(step.tab)
                            }
                        }
                    },
                    onSkip = {
                        sessionManager.isGuidedTourCompleted = true
                        guidedTourStep = -1
                    },
                )
            }
        }
    }
}
