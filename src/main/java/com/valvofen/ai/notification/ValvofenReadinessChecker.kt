package com.valvofen.ai.notification

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.core.content.ContextCompat

import com.valvofen.ai.ValvofenEmergencyServiceState
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Valvofen Readiness Checker.
 *
 * A stateless utility object that evaluates the current device state synchronously
 * and returns a [ReadinessResult] describing whether SOS can be started and what
 * degraded conditions are present.
 *
 * ## Checks performed (in order):
 * 1. Not logged in              → BlockReason.NOT_LOGGED_IN
 * 2. Onboarding incomplete      → BlockReason.ONBOARDING_INCOMPLETE
 * 3. Location permission denied → BlockReason.LOCATION_PERMISSION_MISSING
 *                                 (or MULTIPLE_PERMISSIONS_MISSING if Mic or Camera is also denied)
 * 4. SOS already active         → isSOSAlreadyActive = true
 * 5. Camera permission denied   → DegradedReason.CAMERA_PERMISSION_MISSING
 * 6. Mic permission denied      → DegradedReason.MIC_PERMISSION_MISSING
 * 7. Telegram not configured    → DegradedReason.TELEGRAM_NOT_CONFIGURED
 * 8. No emergency contacts      → DegradedReason.NO_EMERGENCY_CONTACTS
 * 9. GPS hardware disabled      → DegradedReason.GPS_HARDWARE_OFF
 * 10. No internet               → DegradedReason.NO_INTERNET
 */
object ValvofenReadinessChecker {

    // ─── Public API ──────────────────────────────────────────────────────────

    data class ReadinessResult(
        /** True if the Activate SOS button should be live. */
        val canStartSOS: Boolean,
        /** True if all non-blocking conditions are also satisfied. */
        val isFullyReady: Boolean,
        /** Non-null when SOS is blocked. */
        val blockReason: BlockReason?,
        /** Degraded-but-usable issues. */
        val degradedReasons: List<DegradedReason>,
        /** True when an SOS session is already in progress. */
        val isSOSAlreadyActive: Boolean,
        /** Ready-to-use notification title string. */
        val notificationTitle: String,
        /** Ready-to-use notification body string. */
        val notificationText: String,
    )

    enum class BlockReason {
        NOT_LOGGED_IN,
        ONBOARDING_INCOMPLETE,
        LOCATION_PERMISSION_MISSING,
        /** Location and also Mic or Camera permission are missing. */
        MULTIPLE_PERMISSIONS_MISSING,
    }

    /**
     * Adding a value here also needs handling in check() and getDegradedSummary(). Otherwise it is
     * never produced or never shown.
     */
    enum class DegradedReason {
        TELEGRAM_NOT_CONFIGURED,
        NO_EMERGENCY_CONTACTS,
        GPS_HARDWARE_OFF,
        NO_INTERNET,
        CAMERA_PERMISSION_MISSING,
        MIC_PERMISSION_MISSING,
    }

    /**
     * Evaluate readiness synchronously.
     * Blocks while the emergency contact count is read from Room.
     */
    fun check(context: Context): ReadinessResult {
        val session = SessionManager(context)
        val degraded = mutableListOf<DegradedReason>()

        // ── Block conditions ──────────────────────────────────────────────────
        if (!session.isLoggedIn)
            // Blocked results always carry an empty degradedReasons, because the degraded checks
            // never run.
            return blocked(
                BlockReason.NOT_LOGGED_IN,
                title = "Valvofen — Not Ready",
                text = "Log in to activate protection"
            )

        // Blocks are checked in order, and only the first failure is reported. A logged-out user
        // therefore never sees ONBOARDING_INCOMPLETE.
        if (!session.isOnboardingCompleted)
            return blocked(
                BlockReason.ONBOARDING_INCOMPLETE,
                title = "Valvofen — Setup Needed",
                text = "Complete setup to activate protection"
            )

        // Location is truly required (no fallback without it)
        val locationFine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val locationCoarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location is enough to pass. The Mic and Camera checks below run
        // only on the blocked path.
        if (!locationFine && !locationCoarse) {
            val micGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            val cameraGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
            // Location alone is reported only when both Mic and Camera are granted. If either is
            // denied, MULTIPLE_PERMISSIONS_MISSING is returned. The title and text are the same in
            // both cases.
            return blocked(
                if (micGranted && cameraGranted) BlockReason.LOCATION_PERMISSION_MISSING
                else BlockReason.MULTIPLE_PERMISSIONS_MISSING,
                title = "Valvofen — Permissions Needed",
                text = "Grant Location, Mic & Camera access"
            )
        }

        // ── Already active ────────────────────────────────────────────────────
        val isActive = ValvofenEmergencyServiceState.isRunning.value
        // An active session returns before any degraded check runs. degradedReasons is then always
        // empty, and canStartSOS is false even though blockReason is null.
        if (isActive) {
            // A blank situation name falls back to "Emergency" in the title.
            val situation = ValvofenEmergencyServiceState.situationName.value
                .takeIf { it.isNotBlank() } ?: "Emergency"
            return ReadinessResult(
                canStartSOS = false,
                isFullyReady = false,
                blockReason = null,
                degradedReasons = emptyList(),
                isSOSAlreadyActive = true,
                notificationTitle = "🚨 SOS Active · $situation",
                notificationText = "Evidence broadcasting",
            )
        }

        // ── Degraded (can go but annotate) ────────────────────────────────────

        // Camera
        val cameraOk = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (!cameraOk) degraded += DegradedReason.CAMERA_PERMISSION_MISSING

        // Microphone
        val micOk = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!micOk) degraded += DegradedReason.MIC_PERMISSION_MISSING

        // Telegram — check both token and chatId
        val telegramToken = session.telegramBotToken
        val telegramChat = session.telegramChatId
        // Telegram counts as configured only when both the token and the chat id are non-blank.
        if (telegramToken.isBlank() || telegramChat.isBlank())
            degraded += DegradedReason.TELEGRAM_NOT_CONFIGURED

        // Contacts
        runCatching {
            val db = ValvofenDatabase.getDatabase(context)
            val repo = ValvofenRepository(db)
            // runBlocking holds the calling thread until the count comes back from the IO
            // dispatcher, so check() does not return before the database read finishes.
            val count = runBlocking(Dispatchers.IO) { repo.getContactsCount() }
            if (count == 0) degraded += DegradedReason.NO_EMERGENCY_CONTACTS
        }.onFailure {
            // A failed database read is reported the same way as zero contacts. The UI cannot tell
            // the two apart.
            degraded += DegradedReason.NO_EMERGENCY_CONTACTS
        }

        // GPS hardware
        runCatching {
            // If the system call throws, nothing is added, so GPS is treated as on.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                degraded += DegradedReason.GPS_HARDWARE_OFF
        }

        // Internet
        runCatching {
            // If any call here throws, nothing is added, so the device is treated as online.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // A missing active network or null capabilities both compare as not true, so they
            // count as no internet.
            val hasInternet = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            if (!hasInternet) degraded += DegradedReason.NO_INTERNET
        }

        // ── Build notification text ────────────────────────────────────────────
        val notificationText = when {
            degraded.isEmpty() -> "Tap SOS for instant protection"
            degraded.contains(DegradedReason.TELEGRAM_NOT_CONFIGURED) &&
                degraded.contains(DegradedReason.NO_EMERGENCY_CONTACTS) ->
                "⚠️ Set up Telegram & contacts"
            degraded.contains(DegradedReason.TELEGRAM_NOT_CONFIGURED) ->
                "⚠️ Configure Telegram for evidence"
            degraded.contains(DegradedReason.NO_EMERGENCY_CONTACTS) ->
                "⚠️ Add emergency contacts"
            degraded.contains(DegradedReason.GPS_HARDWARE_OFF) ->
                "📍 Enable GPS in Settings"
            degraded.contains(DegradedReason.NO_INTERNET) ->
                "📡 No internet — SMS only"
            else -> "Tap SOS for protection"
        }

        // degradedReasons follows check order (camera, mic, Telegram, contacts, GPS, internet),
        // not enum declaration order. isFullyReady is true only when that list is empty.
        return ReadinessResult(
            canStartSOS = true,
            isFullyReady = degraded.isEmpty(),
            blockReason = null,
            degradedReasons = degraded,
            isSOSAlreadyActive = false,
            notificationTitle = "🛡️ Valvofen Ready",
            notificationText = notificationText,
        )
    }

    /**
     * Convenience helper — returns a short human-readable block message.
     */
    fun getBlockMessage(reason: BlockReason): String = when (reason) {
        // This when is exhaustive, so a new BlockReason will not compile until a message is added
        // here.
        BlockReason.NOT_LOGGED_IN           -> "Log in to use SOS"
        BlockReason.ONBOARDING_INCOMPLETE   -> "Complete setup first"
        BlockReason.LOCATION_PERMISSION_MISSING -> "Location permission needed for SOS"
        BlockReason.MULTIPLE_PERMISSIONS_MISSING -> "Grant permissions to use SOS"
    }

    /**
     * Produces a " · "-separated readable summary of all degraded reasons,
     * or null when there are none.
     */
    fun getDegradedSummary(reasons: List<DegradedReason>): String? {
        // An empty list returns null rather than an empty string.
        if (reasons.isEmpty()) return null
        val parts = mutableListOf<String>()
        // Output order is fixed by these lines, not by input order. For example,
        // [MIC_PERMISSION_MISSING, TELEGRAM_NOT_CONFIGURED] gives "Telegram not set up · Mic
        // denied". Duplicates in the input appear only once.
        if (reasons.contains(DegradedReason.TELEGRAM_NOT_CONFIGURED)) parts += "Telegram not set up"
        if (reasons.contains(DegradedReason.NO_EMERGENCY_CONTACTS)) parts += "No contacts"
        if (reasons.contains(DegradedReason.GPS_HARDWARE_OFF)) parts += "GPS off"
        if (reasons.contains(DegradedReason.NO_INTERNET)) parts += "No internet"
        if (reasons.contains(DegradedReason.CAMERA_PERMISSION_MISSING)) parts += "Camera denied"
        if (reasons.contains(DegradedReason.MIC_PERMISSION_MISSING)) parts += "Mic denied"
        return parts.joinToString(" · ")
    }

    // ─── Internal ─────────────────────────────────────────────────────────────

    private fun blocked(
        reason: BlockReason,
        title: String,
        text: String,
    ) = ReadinessResult(
        canStartSOS = false,
        isFullyReady = false,
        blockReason = reason,
        degradedReasons = emptyList(),
        isSOSAlreadyActive = false,
        notificationTitle = title,
        notificationText = text,
    )
}
