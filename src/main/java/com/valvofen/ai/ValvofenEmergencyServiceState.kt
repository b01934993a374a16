/*
 * Keeps SOS runtime state in process-wide StateFlows: writers call the update, toggle, set and
 * increment methods, and readers collect the read-only view exposed beside each private
 * MutableStateFlow. Location, the granular LocationStatus and its message line change together,
 * per-channel pause flags and sent counters track photo, audio and location dispatch, and
 * readiness flags and the latest photo paths complete the state. resetDispatchState returns the
 * dispatch and location-status fields to their starting values, so calling it before a new session
 * clears what the last one left.
 */
package com.valvofen.ai

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Singleton state holder for the emergency service.
 * Provides reactive states that connect the background service
 * with the emergency SOS UI.
 */
object ValvofenEmergencyServiceState {
    /**
     * Holds whatever was last passed to updateCurrentLocation, including null or a 0,0 fix that
     * leaves the status untouched.
     */
    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _situationName = MutableStateFlow("Emergency")
    val situationName: StateFlow<String> = _situationName.asStateFlow()

    // ── Location status (granular) ─────────────────────────────────────────

    /** Granular acquisition state for the location indicator. */
    private val _locationStatus = MutableStateFlow(LocationStatus.ACQUIRING)
    /**
     * Starts as ACQUIRING and returns to it in resetDispatchState; updateCurrentLocation only ever
     * sets ACTIVE, and every other value arrives through updateLocationStatus.
     */
    val locationStatus: StateFlow<LocationStatus> = _locationStatus.asStateFlow()

    /** Human-readable status line shown in the UI (e.g. "✅ GPS Active ±12m · …"). */
    private val _locationStatusMessage = MutableStateFlow("Searching for your location…")
    val locationStatusMessage: StateFlow<String> = _locationStatusMessage.asStateFlow()

    /** Address attached to the last fix; blank until one is set. */
    private val _lastFixAddress = MutableStateFlow("")
    /**
     * A new fix does not clear it; only resetDispatchState does, so it can still describe an older
     * fix until the next address is set.
     */
    val lastFixAddress: StateFlow<String> = _lastFixAddress.asStateFlow()

    // ── Transport pause flags ──────────────────────────────────────────────

    private val _isPhotoDispatchPaused = MutableStateFlow(false)
    /**
     * Each pause flag is flipped by its toggle method or set outright by its setter;
     * resetDispatchState clears all three.
     */
    val isPhotoDispatchPaused: StateFlow<Boolean> = _isPhotoDispatchPaused.asStateFlow()

    private val _isAudioDispatchPaused = MutableStateFlow(false)
    val isAudioDispatchPaused: StateFlow<Boolean> = _isAudioDispatchPaused.asStateFlow()

    private val _isLocationDispatchPaused = MutableStateFlow(false)
    val isLocationDispatchPaused: StateFlow<Boolean> = _isLocationDispatchPaused.asStateFlow()

    /**
     * Sent counters rise by one per increment call and fall back to 0 only in resetDispatchState.
     */
    private val _photosSentCount = MutableStateFlow(0)
    val photosSentCount: StateFlow<Int> = _photosSentCount.asStateFlow()

    private val _audioSentCount = MutableStateFlow(0)
    val audioSentCount: StateFlow<Int> = _audioSentCount.asStateFlow()

    private val _locationSentCount = MutableStateFlow(0)
    val locationSentCount: StateFlow<Int> = _locationSentCount.asStateFlow()

    // ── Readiness flags ────────────────────────────────────────────────────

    private val _isTelegramConfigured = MutableStateFlow(true)
    /**
     * Both readiness flags start true, so nothing reads as unconfigured until
     * updateConfigReadiness runs.
     */
    val isTelegramConfigured: StateFlow<Boolean> = _isTelegramConfigured.asStateFlow()

    private val _hasEmergencyContacts = MutableStateFlow(true)
    val hasEmergencyContacts: StateFlow<Boolean> = _hasEmergencyContacts.asStateFlow()

    // ── Latest photo capture paths and timestamps ──────────────────────────
    private val _latestFrontPhotoPath = MutableStateFlow<String?>(null)
    val latestFrontPhotoPath: StateFlow<String?> = _latestFrontPhotoPath.asStateFlow()

    private val _latestBackPhotoPath = MutableStateFlow<String?>(null)
    val latestBackPhotoPath: StateFlow<String?> = _latestBackPhotoPath.asStateFlow()

    /**
     * One timestamp for both cameras: it holds the time of whichever update came last and stays 0
     * until the first photo path arrives.
     */
    private val _latestPhotoTimestamp = MutableStateFlow<Long>(0L)
    val latestPhotoTimestamp: StateFlow<Long> = _latestPhotoTimestamp.asStateFlow()

    fun updateLatestFrontPhoto(path: String) {
        _latestFrontPhotoPath.value = path
        _latestPhotoTimestamp.value = System.currentTimeMillis()
    }

    fun updateLatestBackPhoto(path: String) {
        _latestBackPhotoPath.value = path
        _latestPhotoTimestamp.value = System.currentTimeMillis()
    }

    fun updateConfigReadiness(telegramConfigured: Boolean, contactsConfigured: Boolean) {
        _isTelegramConfigured.value = telegramConfigured
        _hasEmergencyContacts.value = contactsConfigured
    }

    // ───────────────────────────────────────────────────────────────────────
    // A single call updates both the Location object and the status message.
    // Accuracy is shown so the user can judge how reliable the fix is.
    // ───────────────────────────────────────────────────────────────────────
    fun updateCurrentLocation(loc: Location?) {
        _currentLocation.value = loc
        // A null location or one at exactly 0,0 is stored but treated as no fix: status and
        // message stay as they were, for example ACQUIRING with the searching text.
        if (loc != null && (loc.latitude != 0.0 || loc.longitude != 0.0)) {
            _locationStatus.value = LocationStatus.ACTIVE
            // Age comes from the fix's own time. Example: a fix taken 150 s ago gives 150, above
            // 120, so the weak-GPS warning is shown although the status is still ACTIVE.
            val ageSeconds = (System.currentTimeMillis() - loc.time) / 1000
            // Accuracy of 0 or less leaves the label empty; 12.7 m shows as ±12m because toInt
            // truncates.
            val accuracyLabel = if (loc.accuracy > 0) "±${loc.accuracy.toInt()}m" else ""
            _locationStatusMessage.value = if (ageSeconds > 120) {
                "⚠️ Last fix ${ageSeconds}s ago $accuracyLabel — GPS may be weak"
            } else {
                "✅ GPS Active $accuracyLabel · ${String.format("%.5f", loc.latitude)}, ${String.format("%.5f", loc.longitude)}"
            }
        }
    }

    /** Sets a non-fix status (timeout, error, gps-off, stale) together with its message. */
    fun updateLocationStatus(status: LocationStatus, message: String) {
        _locationStatus.value = status
        _locationStatusMessage.value = message
    }

    /** Attaches a resolved address to the last fix. */
    fun updateLastFixAddress(address: String) {
        _lastFixAddress.value = address
    }

    fun updateIsRunning(running: Boolean) {
        _isRunning.value = running
    }

    fun updateSituationName(name: String) {
        _situationName.value = name
    }

    fun togglePhotoDispatchPause() {
        // Reads and then writes the value, so the result is the opposite of whatever was current.
        _isPhotoDispatchPaused.value = !_isPhotoDispatchPaused.value
    }

    fun toggleAudioDispatchPause() {
        _isAudioDispatchPaused.value = !_isAudioDispatchPaused.value
    }

    fun toggleLocationDispatchPause() {
        _isLocationDispatchPaused.value = !_isLocationDispatchPaused.value
    }

    fun setPhotoDispatchPaused(paused: Boolean) {
        _isPhotoDispatchPaused.value = paused
    }

    fun setAudioDispatchPaused(paused: Boolean) {
        _isAudioDispatchPaused.value = paused
    }

    fun setLocationDispatchPaused(paused: Boolean) {
        _isLocationDispatchPaused.value = paused
    }

    fun incrementPhotosSentCount() {
        _photosSentCount.value += 1
    }

    fun incrementAudioSentCount() {
        _audioSentCount.value += 1
    }

    fun incrementLocationSentCount() {
        _locationSentCount.value += 1
    }

    /**
     * Leaves the current location, running flag, situation name, readiness flags, photo paths and
     * photo timestamp untouched.
     */
    fun resetDispatchState() {
        _isPhotoDispatchPaused.value   = false
        _isAudioDispatchPaused.value   = false
        _isLocationDispatchPaused.value = false
        _photosSentCount.value         = 0
        _audioSentCount.value          = 0
        _locationSentCount.value       = 0
        _locationStatus.value          = LocationStatus.ACQUIRING
        _locationStatusMessage.value   = "Searching for your location…"
        _lastFixAddress.value          = ""
    }
}
