/*
 * Holds the app's screen state and actions: settings copied out of SessionManager into read-only
 * flows, tab and full-screen navigation, the SOS flow, the fake call, contacts, location readings
 * and a capped error log. Setters write SessionManager first and then publish the stored value, so
 * the flows and the stored preferences agree, and refreshConfigFromSession reloads them all at
 * once. Room-backed lists come from ValvofenRepository as StateFlows, while writes run in
 * viewModelScope coroutines that report failures to appErrors. An SOS run opens or reuses a
 * session, starts the emergency service, then sends SMS and Telegram alerts and records each
 * outcome as a delivery event. Location updates feed both this class and
 * ValvofenEmergencyServiceState.
 */
package com.valvofen.ai.ui.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.valvofen.ai.ValvofenEmergencyService
import com.valvofen.ai.ValvofenEmergencyServiceState
import com.valvofen.ai.data.access.AccountAccessGate
import com.valvofen.ai.data.access.AccountAccessStatus
import com.valvofen.ai.data.database.Contact
import com.valvofen.ai.data.database.EmergencySession
import com.valvofen.ai.data.database.EvidenceLog
import com.valvofen.ai.data.database.HelpResource
import com.valvofen.ai.data.database.SuspectReport
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository
import com.valvofen.ai.notification.AnnouncementMessagingService
import com.valvofen.ai.ui.screens.normalizeIndianPhoneNumber
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's main state: settings mirrored from SessionManager, navigation, the SOS flow, the fake
 * call, contacts, the location fix and the error log.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * SETTINGS_TAB is the tab index that the openTelegramSettings and openProtectionSettings
     * shortcuts switch to.
     */
    companion object {
        private const val TAG = "MainViewModel"
        private const val SETTINGS_TAB = 3
        /**
         * addContact compares this limit against the cached contacts list, so the sixth add
         * returns false.
         */
        private const val MAX_CONTACTS = 5
        /**
         * Upper bound on appErrors; logError keeps only the newest 100 lines.
         */
        private const val MAX_LOG_ENTRIES = 100
        /**
         * How long triggerSOS waits for the service to report running before it sends alerts
         * anyway.
         */
        private const val SERVICE_START_TIMEOUT_MS = 10_000L
        /**
         * Minimum time between location updates per provider; the distance threshold is zero, so
         * movement alone does not add updates.
         */
        private const val LOCATION_MIN_TIME_MS = 5_000L
        /**
         * Title given to a newly started SOS session when none is active.
         */
        private const val SOS_SESSION_TITLE = "SOS Panic Alert"
    }

    /**
     * Source of truth for every settings value below; each flow is seeded from it when the view
     * model is built.
     */
    private val sessionManager = SessionManager(application)
    /**
     * The repository shares this SessionManager and is given the app's files directory as its
     * backup directory.
     */
    private val repository = ValvofenRepository(ValvofenDatabase.getDatabase(application), sessionManager, backupDir = application.filesDir)
    /**
     * Supplies both the status flow exposed below and the refresh used by refreshAccountAccess.
     */
    private val accountAccessGate = AccountAccessGate(application)

    // ── Settings mirrored from SessionManager ──────────────────────────────

    private val _disguiseMode = MutableStateFlow(sessionManager.disguiseMode)
    /**
     * Each setter writes SessionManager and then reads the value back into the flow, so the UI
     * sees what was stored.
     */
    val disguiseMode: StateFlow<String> = _disguiseMode.asStateFlow()

    private val _safeWordConfig = MutableStateFlow(sessionManager.safeWord)
    val safeWordConfig: StateFlow<String> = _safeWordConfig.asStateFlow()

    /**
     * Derived from the safe word; setSafeWord and refreshConfigFromSession recompute it on every
     * change.
     */
    private val _isSafeWordConfigured = MutableStateFlow(sessionManager.safeWord.isNotBlank())
    val isSafeWordConfigured: StateFlow<Boolean> = _isSafeWordConfigured.asStateFlow()

    // The decoy covers the app from launch while notes mode is on with a safe word set.
    private val _isNotesDisguiseVisible = MutableStateFlow(
        sessionManager.disguiseMode == "NOTES" && sessionManager.safeWord.isNotBlank()
    )
    /**
     * setDisguiseMode sets this to whether notes mode was chosen, and dismissNotesDisguise only
     * ever clears it.
     */
    val isNotesDisguiseVisible: StateFlow<Boolean> = _isNotesDisguiseVisible.asStateFlow()

    private val _fakeCallerName = MutableStateFlow(sessionManager.fakeCallerName)
    val fakeCallerName: StateFlow<String> = _fakeCallerName.asStateFlow()

    private val _fakeCallerPhone = MutableStateFlow(sessionManager.fakeCallerPhone)
    val fakeCallerPhone: StateFlow<String> = _fakeCallerPhone.asStateFlow()

    private val _fakeCallDelay = MutableStateFlow(sessionManager.fakeCallDelay)
    val fakeCallDelay: StateFlow<Int> = _fakeCallDelay.asStateFlow()

    private val _telegramBotToken = MutableStateFlow(sessionManager.telegramBotToken)
    val telegramBotToken: StateFlow<String> = _telegramBotToken.asStateFlow()

    private val _telegramChatId = MutableStateFlow(sessionManager.telegramChatId)
    val telegramChatId: StateFlow<String> = _telegramChatId.asStateFlow()

    private val _smsRepeatIntervalSeconds = MutableStateFlow(sessionManager.smsRepeatIntervalSeconds)
    val smsRepeatIntervalSeconds: StateFlow<Int> = _smsRepeatIntervalSeconds.asStateFlow()

    private val _medicalInfo = MutableStateFlow(sessionManager.medicalInfo)
    val medicalInfo: StateFlow<String> = _medicalInfo.asStateFlow()

    /**
     * Null while medical info is blank; setMedicalInfo and refreshConfigFromSession rebuild it
     * from the text.
     */
    private val _portabilityProfile = MutableStateFlow(profileFor(sessionManager.medicalInfo))
    val portabilityProfile: StateFlow<PortabilityProfile?> = _portabilityProfile.asStateFlow()

    private val _announcementsEnabled = MutableStateFlow(sessionManager.announcementsEnabled)
    val announcementsEnabled: StateFlow<Boolean> = _announcementsEnabled.asStateFlow()

    // ── Prompts, fake call, access ─────────────────────────────────────────

    private val _telegramSetupRequired = MutableStateFlow(false)
    /**
     * Raised by triggerSOS when Telegram is not configured; stays true until
     * dismissTelegramSetupRequirement clears it.
     */
    val telegramSetupRequired: StateFlow<Boolean> = _telegramSetupRequired.asStateFlow()

    private val _safeWordSetupRequired = MutableStateFlow(false)
    /**
     * Raised by setDisguiseMode when notes mode is requested without a safe word.
     */
    val safeWordSetupRequired: StateFlow<Boolean> = _safeWordSetupRequired.asStateFlow()

    private val _fakeCallActive = MutableStateFlow(false)
    val fakeCallActive: StateFlow<Boolean> = _fakeCallActive.asStateFlow()
    /**
     * At most one pending ring: scheduleFakeCall cancels the previous job before launching a new
     * one.
     */
    private var fakeCallJob: Job? = null

    /**
     * Exposed straight from the gate, so refreshAccountAccess updates it without going through
     * this class.
     */
    val accountAccessStatus: StateFlow<AccountAccessStatus> = accountAccessGate.status

    // ── Navigation ─────────────────────────────────────────────────────────

    private val _currentTab = MutableStateFlow(0)
    /**
     * Index of the selected tab; 3 is Settings.
     */
    val currentTab: StateFlow<Int> = _currentTab.asStateFlow()

    private val _isShowingRightsScreen = MutableStateFlow(false)
    val isShowingRightsScreen: StateFlow<Boolean> = _isShowingRightsScreen.asStateFlow()

    private val _isShowingSuspectLogScreen = MutableStateFlow(false)
    val isShowingSuspectLogScreen: StateFlow<Boolean> = _isShowingSuspectLogScreen.asStateFlow()

    private val _isDashboardOverlayVisible = MutableStateFlow(false)
    val isDashboardOverlayVisible: StateFlow<Boolean> = _isDashboardOverlayVisible.asStateFlow()

    /** Settings section to bring into view ("telegram" or "safe_word"); null when none. */
    private val _settingsFocusTarget = MutableStateFlow<String?>(null)
    /**
     * Settings collects this, scrolls, then calls consumeSettingsFocusTarget so the same target is
     * not applied twice.
     */
    val settingsFocusTarget: StateFlow<String?> = _settingsFocusTarget.asStateFlow()

    // ── Room-backed lists ──────────────────────────────────────────────────

    val activeSession: StateFlow<EmergencySession?> =
        repository.activeSession.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Started eagerly, so contacts.value stays current even with no UI collector; addContact
     * relies on it for the size limit.
     */
    val contacts: StateFlow<List<Contact>> =
        repository.allContacts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val helpResources: StateFlow<List<HelpResource>> =
        repository.allHelpResources.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Upstream collection stops 5 seconds after the last collector leaves and restarts on the next
     * one, so brief screen changes do not restart the query.
     */
    val suspectReports: StateFlow<List<SuspectReport>> =
        repository.allSuspectReports.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val evidence: StateFlow<List<EvidenceLog>> =
        repository.allEvidence.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Location ───────────────────────────────────────────────────────────

    private val _currentLocation = MutableStateFlow<Location?>(null)

    /**
     * Stays 0.0 until the first location reading arrives.
     */
    private val _locationAccuracyMeters = MutableStateFlow(0.0)
    val locationAccuracyMeters: StateFlow<Double> = _locationAccuracyMeters.asStateFlow()

    /**
     * Kept so the same listener can be removed on re-registration and in onCleared.
     */
    private var locationListener: LocationListener? = null

    // ── Logs (written from any thread; update() is atomic) ─────────────────

    private val _appErrors = MutableStateFlow<List<String>>(emptyList())
    /**
     * Newest entry last; clearErrors empties it.
     */
    val appErrors: StateFlow<List<String>> = _appErrors.asStateFlow()


    /**
     * Volatile so the guard set on the main thread and reset in the coroutine's finally block is
     * seen across threads.
     */
    @Volatile
    private var sosInProgress = false

    init {
        // Help resources are populated once on the IO dispatcher; a failure only adds a line to
        // appErrors.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repository.ensureResourcesPopulated()
            } catch (e: Exception) {
                logError("Failed to load help resources", e)
            }
        }
    }

    // ── Account access ─────────────────────────────────────────────────────

    suspend fun refreshAccountAccess(): AccountAccessStatus = accountAccessGate.refresh()

    // ── SOS ────────────────────────────────────────────────────────────────

    /**
     * Starts SOS. Without a Telegram bot token and chat id it raises the setup prompt and stops
     * before any alert; with [skipTelegramCheck] it goes on and sends the SMS alerts alone.
     */
    fun triggerSOS(skipTelegramCheck: Boolean = false) {
        // Read straight from SessionManager rather than the flows, so a value stored elsewhere but
        // not yet refreshed still counts.
        val botToken = sessionManager.telegramBotToken
        val chatId = sessionManager.telegramChatId
        val telegramReady = botToken.isNotBlank() && chatId.isNotBlank()
        // With skipTelegramCheck the run goes on with telegramReady false, so only SMS is
        // attempted and Telegram is recorded as skipped.
        if (!telegramReady && !skipTelegramCheck) {
            _telegramSetupRequired.value = true
            return
        }
        // Stops a second run while one coroutine is still sending or while the emergency service
        // reports it is running.
        if (sosInProgress || ValvofenEmergencyServiceState.isRunning.value) {
            logSystemEvent("SOS already active")
            return
        }
        sosInProgress = true

        viewModelScope.launch {
            try {
                // Reuses the open session's id when there is one; otherwise starts a session and
                // narrows the returned Long id to Int.
                val sessionId = withContext(Dispatchers.IO) {
                    repository.getActiveSessionOneShot()?.id
                        ?: repository.startSession(SOS_SESSION_TITLE, sessionManager.safeWord).toInt()
                }
                logSystemEvent("🚨 SOS session #$sessionId started")

                // Only a successful start is waited on; the wait ends when
                // awaitEmergencyServiceRunning returns or after 10 seconds, whichever is first.
                if (startEmergencyService(sessionId)) {
                    val running = withTimeoutOrNull(SERVICE_START_TIMEOUT_MS) { awaitEmergencyServiceRunning() }
                    // A null from withTimeoutOrNull means the wait timed out; alerts are still
                    // sent below.
                    if (running == null) logSystemEvent("⚠️ Emergency service is slow to start; alerts go out now.")
                } else {
                    logSystemEvent("⚠️ Emergency service could not start.")
                    withContext(Dispatchers.IO) {
                        // A failed start is recorded as a SERVICE delivery event, and the SMS and
                        // Telegram steps still run.
                        repository.recordDeliveryEvent(sessionId, "SERVICE", "FAILED", "SOS_START")
                    }
                }

                // Location is read once here; readings that arrive later do not change this alert.
                // With no reading yet, lat and lon default to 0.0 and hasFix is false.
                val fix = _currentLocation.value
                val hasFix = fix != null
                val lat = fix?.latitude ?: 0.0
                val lon = fix?.longitude ?: 0.0

                withContext(Dispatchers.IO) {
                    // first() takes the current contact list once; only contacts flagged for SMS
                    // alerts are used.
                    val smsContacts = repository.allContacts.first().filter { it.isSmsAlert }
                    if (smsContacts.isEmpty()) {
                        repository.recordDeliveryEvent(sessionId, "SMS", "SKIPPED", "SOS_ALERT")
                    } else {
                        // Any handoff counts as SENT: with three SMS contacts of which one throws,
                        // sent is 2 and the event is SENT; FAILED only when none were handed off.
                        val sent = sendSms(smsContacts, buildSosSms(hasFix, lat, lon))
                        repository.recordDeliveryEvent(sessionId, "SMS", if (sent > 0) "SENT" else "FAILED", "SOS_ALERT")
                    }

                    // Uses the readiness computed at the start, so a token saved during this run
                    // is not picked up.
                    if (telegramReady) {
                        // The outer view model is passed explicitly because this code runs inside
                        // a withContext block; its Boolean result becomes SENT or FAILED.
                        val ok = sendSosTelegramAlerts(hasFix, lat, lon, this@MainViewModel, botToken, chatId)
                        repository.recordDeliveryEvent(sessionId, "TELEGRAM", if (ok) "SENT" else "FAILED", "SOS_ALERT")
                    } else {
                        repository.recordDeliveryEvent(sessionId, "TELEGRAM", "SKIPPED", "SOS_ALERT")
                    }
                }
            } catch (e: Exception) {
                // Any exception ends the run with a line in appErrors; events recorded before it
                // remain.
                logError("Failed to start SOS", e)
            } finally {
                // Reset in finally so a failed run does not block the next SOS.
                sosInProgress = false
            }
        }
    }

    /** Closes the active session and stops the emergency service. */
    fun forceCloseSession() {
        viewModelScope.launch {
            try {
                // Looks up the open session; when none exists nothing is closed or logged.
                val active = withContext(Dispatchers.IO) { repository.getActiveSessionOneShot() }
                if (active != null) {
                    withContext(Dispatchers.IO) { repository.closeSession(active.id) }
                    logSystemEvent("SOS session #${active.id} closed")
                }
            } catch (e: Exception) {
                logError("Failed to close SOS session", e)
            } finally {
                // Runs in finally, so the service is stopped even when there is no session or
                // closing it throws.
                ValvofenEmergencyService.stopService(getApplication())
            }
        }
    }

    /** Sends one SMS to every contact that wants SMS alerts. */
    fun sendSmsToContacts(message: String) {
        // Runs on IO with the current SMS contacts; an empty list sends nothing and logs 0 of 0.
        viewModelScope.launch(Dispatchers.IO) {
            val smsContacts = repository.allContacts.first().filter { it.isSmsAlert }
            val sent = sendSms(smsContacts, message)
            logSystemEvent("📨 SMS sent to $sent of ${smsContacts.size} contacts")
        }
    }

    /**
     * Builds the SOS text: a header, a plea for help, a map link only when a position is known,
     * and the local time.
     */
    private fun buildSosSms(hasFix: Boolean, lat: Double, lon: Double): String {
        // Formatted with the device locale, e.g. 05 Mar 2024, 09:15 PM.
        val time = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date())
        return buildString {
            append("🚨 VALVOFEN SOS ALERT 🚨\n")
            append("I am in danger. Please help me immediately!\n")
            // The link is omitted when there is no reading and also when both coordinates are
            // exactly 0.0.
            if (hasFix && (lat != 0.0 || lon != 0.0)) {
                append("My location: https://maps.google.com/?q=$lat,$lon\n")
            }
            append("Time: $time")
        }
    }

    /** Returns how many contacts the SMS was handed to. */
    private fun sendSms(recipients: List<Contact>, message: String): Int {
        // The default SmsManager is used for every recipient in this call.
        @Suppress("DEPRECATION")
        val smsManager = SmsManager.getDefault()
        var sent = 0
        for (contact in recipients) {
            try {
                // If splitting the text throws, it is sent as one part.
                val parts = try {
                    smsManager.divideMessage(message)
                } catch (e: Exception) {
                    arrayListOf(message)
                }
                // Texts too long for one SMS go as a multipart message; otherwise a single text is
                // sent.
                if (parts.size > 1) {
                    smsManager.sendMultipartTextMessage(contact.phone, null, parts, null, null)
                } else {
                    smsManager.sendTextMessage(contact.phone, null, message, null, null)
                }
                // Counts a successful handoff to SmsManager; no sent or delivery intents are
                // passed, so delivery is not confirmed.
                sent++
            } catch (e: Exception) {
                // One failed contact is logged with its name and the loop moves on to the rest.
                logError("Failed to send SMS to ${contact.name}", e)
            }
        }
        return sent
    }

    fun setSmsRepeatIntervalSeconds(seconds: Int) {
        sessionManager.smsRepeatIntervalSeconds = seconds
        // Reads back from SessionManager, so the flow shows whatever value it actually stored.
        _smsRepeatIntervalSeconds.value = sessionManager.smsRepeatIntervalSeconds
    }

    // ── Fake call ──────────────────────────────────────────────────────────

    /**
     * Saves the caller and rings after the stored delay. Returns false, scheduling nothing, when
     * the phone is neither blank nor a 10-digit number.
     */
    fun scheduleFakeCall(name: String = fakeCallerName.value, phone: String = fakeCallerPhone.value): Boolean {
        // Keeps only the digit characters, e.g. 98765 43210 becomes 9876543210.
        val digits = phone.filter { it.isDigit() }
        // Rejects any phone that is not exactly ten digit characters after trimming: 98765 43210
        // has 10 digits but a trimmed length of 11, so it returns false; a blank phone is accepted
        // and saved as empty.
        if (phone.isNotBlank() && (digits.length != 10 || digits.length != phone.trim().length)) return false
        // The caller name is trimmed and cut to 30 characters before it is saved.
        setFakeCallerName(name.trim().take(30))
        setFakeCallerPhone(digits)
        fakeCallJob?.cancel()
        // A negative stored delay is treated as zero, so the call rings at once.
        val delaySeconds = _fakeCallDelay.value.coerceAtLeast(0)
        fakeCallJob = viewModelScope.launch {
            // Seconds become milliseconds: a delay of 15 waits 15000 ms before the call shows.
            delay(delaySeconds * 1_000L)
            _fakeCallActive.value = true
        }
        return true
    }

    /**
     * Cancels a pending ring and hides a ringing call; safe to call when nothing is scheduled.
     */
    fun declineFakeCall() {
        fakeCallJob?.cancel()
        fakeCallJob = null
        _fakeCallActive.value = false
    }

    fun setFakeCallerName(name: String) {
        sessionManager.fakeCallerName = name
        _fakeCallerName.value = name
    }

    fun setFakeCallerPhone(phone: String) {
        sessionManager.fakeCallerPhone = phone
        _fakeCallerPhone.value = phone
    }

    fun setFakeCallDelay(seconds: Int) {
        // Stored as given, including negative values; scheduleFakeCall clamps it when it is used.
        sessionManager.fakeCallDelay = seconds
        _fakeCallDelay.value = seconds
    }

    // ── Disguise and safe word ─────────────────────────────────────────────

    /**
     * Notes mode needs a safe word: without one the mode is left as it was and the safe-word
     * prompt is raised. Entering notes mode puts the decoy up at once.
     */
    fun setDisguiseMode(mode: String): NotesModeActivation {
        // The check ignores case and surrounding spaces, but the mode is stored exactly as passed.
        val wantsNotes = mode.trim().uppercase() == "NOTES"
        // Nothing is saved in this case; only the safe-word prompt flag is raised.
        if (wantsNotes && sessionManager.safeWord.isBlank()) {
            _safeWordSetupRequired.value = true
            return NotesModeActivation.SAFE_WORD_REQUIRED
        }
        sessionManager.disguiseMode = mode
        _disguiseMode.value = sessionManager.disguiseMode
        // Choosing any other mode also takes the decoy down.
        _isNotesDisguiseVisible.value = wantsNotes
        return NotesModeActivation.ACTIVATED
    }

    fun setSafeWord(word: String) {
        // The word is trimmed before storing; a blank word marks the safe word as not configured.
        sessionManager.safeWord = word.trim()
        _safeWordConfig.value = sessionManager.safeWord
        _isSafeWordConfigured.value = sessionManager.safeWord.isNotBlank()
    }

    fun dismissNotesDisguise() {
        _isNotesDisguiseVisible.value = false
    }

    fun dismissSafeWordSetupRequirement() {
        _safeWordSetupRequired.value = false
    }

    fun dismissTelegramSetupRequirement() {
        _telegramSetupRequired.value = false
    }

    // ── Other settings ─────────────────────────────────────────────────────

    fun setTelegramBotToken(token: String) {
        // Stored trimmed; triggerSOS treats a blank token as Telegram not configured.
        sessionManager.telegramBotToken = token.trim()
        _telegramBotToken.value = sessionManager.telegramBotToken
    }

    fun setTelegramChatId(chatId: String) {
        sessionManager.telegramChatId = chatId.trim()
        _telegramChatId.value = sessionManager.telegramChatId
    }

    fun setMedicalInfo(info: String) {
        sessionManager.medicalInfo = info
        _medicalInfo.value = info
        // The profile is rebuilt from the same text, becoming null when it is blank.
        _portabilityProfile.value = profileFor(info)
    }

    /** Also follows the announcements topic; a device without Firebase just keeps the setting. */
    fun setAnnouncementsEnabled(enabled: Boolean) {
        // The setting is stored before the Firebase call, so a failure there does not lose it.
        sessionManager.announcementsEnabled = enabled
        _announcementsEnabled.value = enabled
        try {
            val messaging = FirebaseMessaging.getInstance()
            if (enabled) {
                messaging.subscribeToTopic(AnnouncementMessagingService.TOPIC)
            } else {
                messaging.unsubscribeFromTopic(AnnouncementMessagingService.TOPIC)
            }
        } catch (e: Exception) {
            // A topic failure is logged to Logcat only, not to appErrors.
            Log.w(TAG, "Announcements topic not updated: ${e.message}")
        }
    }

    /**
     * Wraps non-blank medical info in a profile; blank text gives null.
     */
    private fun profileFor(info: String): PortabilityProfile? = info.takeIf { it.isNotBlank() }?.let { PortabilityProfile(it) }

    /** Reloads every settings-backed value from SessionManager. */
    fun refreshConfigFromSession() {
        // Overwrites every mirrored flow with what SessionManager now holds, for use after
        // settings change outside this class.
        _disguiseMode.value = sessionManager.disguiseMode
        _safeWordConfig.value = sessionManager.safeWord
        _isSafeWordConfigured.value = sessionManager.safeWord.isNotBlank()
        _fakeCallerName.value = sessionManager.fakeCallerName
        _fakeCallerPhone.value = sessionManager.fakeCallerPhone
        _fakeCallDelay.value = sessionManager.fakeCallDelay
        _telegramBotToken.value = sessionManager.telegramBotToken
        _telegramChatId.value = sessionManager.telegramChatId
        _smsRepeatIntervalSeconds.value = sessionManager.smsRepeatIntervalSeconds
        _medicalInfo.value = sessionManager.medicalInfo
        _portabilityProfile.value = profileFor(sessionManager.medicalInfo)
        _announcementsEnabled.value = sessionManager.announcementsEnabled
        // Readiness is pushed to the service state only after the contact count arrives from the
        // database on IO.
        viewModelScope.launch {
            val contactCount = withContext(Dispatchers.IO) { repository.getContactsCount() }
            ValvofenEmergencyServiceState.updateConfigReadiness(
                telegramConfigured = sessionManager.telegramBotToken.isNotBlank() && sessionManager.telegramChatId.isNotBlank(),
                contactsConfigured = contactCount > 0
            )
        }
    }

    // ── Navigation ─────────────────────────────────────────────────────────

    /** Switches tab and leaves any full-screen page. */
    fun selectTab(index: Int) {
        // Full-screen pages are closed first so the new tab is not hidden behind one.
        closeFullScreenPages()
        _currentTab.value = index
    }

    fun openRightsScreen() {
        // The rights and suspect-log pages are kept exclusive: opening one closes the other.
        _isShowingSuspectLogScreen.value = false
        _isShowingRightsScreen.value = true
    }

    fun closeRightsScreen() {
        _isShowingRightsScreen.value = false
    }

    fun openSuspectLogScreen() {
        _isShowingRightsScreen.value = false
        _isShowingSuspectLogScreen.value = true
    }

    fun closeSuspectLogScreen() {
        _isShowingSuspectLogScreen.value = false
    }

    fun openDashboardOverlay() {
        _isDashboardOverlayVisible.value = true
    }

    fun closeDashboardOverlay() {
        _isDashboardOverlayVisible.value = false
    }

    fun openTelegramSettings() {
        // selectTab runs first, so any full-screen page closes before Settings is asked to scroll
        // to Telegram.
        selectTab(SETTINGS_TAB)
        _settingsFocusTarget.value = "telegram"
    }

    /** Opens Settings at the safe word and disguise section. */
    fun openProtectionSettings() {
        selectTab(SETTINGS_TAB)
        _settingsFocusTarget.value = "safe_word"
    }

    /**
     * Same action as openProtectionSettings.
     */
    fun openSafeWordSettings() = openProtectionSettings()

    /** Called by Settings once it has scrolled to the requested section. */
    fun consumeSettingsFocusTarget() {
        _settingsFocusTarget.value = null
    }

    private fun closeFullScreenPages() {
        _isShowingRightsScreen.value = false
        _isShowingSuspectLogScreen.value = false
        _isDashboardOverlayVisible.value = false
    }

    // ── Location ───────────────────────────────────────────────────────────

    /** Starts GPS and network location updates on the main looper; repeated calls re-register. */
    @SuppressLint("MissingPermission")
    fun onLocationPermissionGranted() {
        // Returns without registering anything when the location service is unavailable.
        val locationManager = getApplication<Application>().getSystemService(LocationManager::class.java) ?: return
        // Removes the previous listener first so repeated calls do not stack registrations; errors
        // from removal are ignored.
        locationListener?.let { runCatching { locationManager.removeUpdates(it) } }
        val listener = LocationListener { location -> onLocationFix(location) }
        locationListener = listener

        // Only providers the device lists are used, so a device without GPS still registers the
        // network provider.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { it in locationManager.allProviders }
        try {
            // Seeds a position at once from the newest cached reading: a GPS reading at time 100
            // and a network reading at time 200 gives the network one.
            providers.mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { onLocationFix(it) }
        } catch (e: SecurityException) {
            // Without permission it returns before registering for updates.
            logError("Location permission missing", e)
            return
        }
        for (provider in providers) {
            try {
                // Updates are delivered on the main looper; a provider that throws is logged and
                // the other is still tried.
                locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME_MS, 0f, listener, Looper.getMainLooper())
            } catch (e: Exception) {
                logError("Location updates unavailable from $provider", e)
            }
        }
    }

    private fun onLocationFix(location: Location) {
        // Each reading updates both this view model and ValvofenEmergencyServiceState.
        _currentLocation.value = location
        _locationAccuracyMeters.value = location.accuracy.toDouble()
        ValvofenEmergencyServiceState.updateCurrentLocation(location)
    }

    // ── Contacts ───────────────────────────────────────────────────────────

    /**
     * Adds a contact with an Indian mobile number. Returns false for a blank name, an invalid
     * number or when the limit of 5 contacts is reached.
     */
    fun addContact(
        name: String,
        phone: String,
        email: String,
        telegramHandle: String,
        isSmsAlert: Boolean,
        isTelegramAlert: Boolean
    ): Boolean {
        // The result must match +91 followed by exactly ten digits, and the name must not be
        // blank.
        val normalizedPhone = normalizeIndianPhoneNumber(phone.trim())
        if (name.isBlank() || !Regex("""\+91\d{10}""").matches(normalizedPhone)) return false
        // Checked against the cached list before launching the insert.
        if (contacts.value.size >= MAX_CONTACTS) return false
        // Returns true before the insert finishes; a database failure is only reported to
        // appErrors.
        viewModelScope.launch {
            try {
                repository.insertContact(
                    Contact(
                        name = name.trim(),
                        phone = normalizedPhone,
                        email = email.trim(),
                        telegramHandle = telegramHandle.trim(),
                        isSmsAlert = isSmsAlert,
                        isTelegramAlert = isTelegramAlert
                    )
                )
            } catch (e: Exception) {
                logError("Failed to save contact", e)
            }
        }
        return true
    }

    fun deleteContact(contact: Contact) {
        viewModelScope.launch {
            try {
                repository.deleteContact(contact)
            } catch (e: Exception) {
                logError("Failed to delete contact", e)
            }
        }
    }

    // ── Suspect log and evidence vault ─────────────────────────────────────

    fun insertSuspectReport(report: SuspectReport) {
        viewModelScope.launch {
            try {
                repository.insertSuspectReport(report)
            } catch (e: Exception) {
                logError("Failed to save observation", e)
            }
        }
    }

    fun deleteSuspectReport(report: SuspectReport) {
        viewModelScope.launch {
            try {
                repository.deleteSuspectReport(report)
            } catch (e: Exception) {
                logError("Failed to delete observation", e)
            }
        }
    }

    /**
     * Runs in the background; a failure only adds a line to appErrors.
     */
    fun clearAllVaultDataAndEvidences() {
        viewModelScope.launch {
            try {
                repository.clearAllVaultDataAndEvidences()
            } catch (e: Exception) {
                logError("Failed to clear the evidence vault", e)
            }
        }
    }

    // ── Logs ───────────────────────────────────────────────────────────────

    fun logSystemEvent(message: String) {
        // Goes to Logcat only; these events never appear in appErrors.
        Log.i(TAG, message)
    }

    fun logError(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
        // Appends the exception text when present, e.g. Failed to save contact: disk full.
        val detail = throwable.message?.let { "$message: $it" } ?: message
        // update() applies the change atomically, so threads logging together do not lose lines;
        // once the list holds 100, each new line drops the oldest.
        _appErrors.update { (it + "${timeStamp()} $detail").takeLast(MAX_LOG_ENTRIES) }
    }

    fun clearErrors() {
        _appErrors.value = emptyList()
    }

    /**
     * A 24-hour HH:mm:ss stamp in a fixed locale.
     */
    private fun timeStamp(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    override fun onCleared() {
        // Unregisters location updates so the listener does not keep reporting into a cleared view
        // model.
        locationListener?.let { listener ->
            runCatching {
                getApplication<Application>().getSystemService(LocationManager::class.java)?.removeUpdates(listener)
            }
        }
        locationListener = null
        super.onCleared()
    }
}
