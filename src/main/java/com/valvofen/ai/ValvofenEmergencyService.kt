/*
 * Runs an SOS session as a foreground service. A start intent carrying a session id enters the
 * foreground and launches four loops on the IO dispatcher, one each for location, photos, audio
 * and repeated SMS. Action intents from the notification or the companion triggers instead run one
 * location sync or one photo capture. Each cycle runs inside guarded, so a failure is logged and
 * the loop keeps going, and each send goes through deliver, which records SENT or FAILED under the
 * current sessionId. Shared state lives in ValvofenEmergencyServiceState: begin resets it and
 * marks it running, the loops read its pause flags, captures write counts and latest paths, and
 * onDestroy clears the running flag.
 */
package com.valvofen.ai

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.telephony.SmsManager
import android.util.Log
import android.view.Display
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.valvofen.ai.data.api.TelegramBotSender
import com.valvofen.ai.data.database.EvidenceLog
import com.valvofen.ai.data.database.LocationLog
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository
import com.valvofen.ai.notification.ValvofenNotificationActionReceiver
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs while an SOS session is active: a location fix every LOCATION_CYCLE_MS, front and back
 * photos every PHOTO_CYCLE_MS and audio in AUDIO_CHUNK_MS chunks, each saved and sent to Telegram,
 * and the SMS to contacts repeated at the chosen interval. A paused stream is skipped until it is
 * resumed. The home-screen widget is redrawn when SOS starts and when the service ends.
 */
class ValvofenEmergencyService : LifecycleService() {

    /**
     * Lazy, so it is built on first use from a loop, after the service has been created and
     * applicationContext is available.
     */
    private val sessionManager by lazy { SessionManager(applicationContext) }
    private val repository by lazy {
        ValvofenRepository(ValvofenDatabase.getDatabase(applicationContext), sessionManager)
    }

    /**
     * Set by begin from the start intent, where a missing extra gives 0. Every evidence file name,
     * location row, evidence row and delivery record uses it, so it must be set before the loops
     * run.
     */
    private var sessionId = 0
    /**
     * Parent job of the four stream loops. begin cancels it before launching again, so a repeated
     * or redelivered start intent replaces the loops rather than adding a second set.
     */
    private var loops: Job? = null
    @Volatile private var latestFix: Location? = null
    /**
     * Keeps only the latest reported location from either provider. syncLocation compares it by
     * time with the last-known locations.
     */
    private val locationListener = LocationListenerCompat { latestFix = it }
    /**
     * Both the timed photo loop and a manual ACTION_CAPTURE_PHOTO call capturePhotos. The mutex
     * makes the second call wait, so two captures never hold a camera at the same time.
     */
    private val cameraLock = Mutex()

    companion object {
        private const val CHANNEL_ID = "valvofen_emergency_channel"
        private const val NOTIFICATION_ID = 999
        private const val TAG = "ValvofenEmergency"
        private const val EXTRA_SESSION_ID = "session_id"
        private const val EXTRA_SITUATION_NAME = "situation_name"

        // Returns true when the start call did not throw. It can still be true when begin later
        // fails to enter the foreground and stops itself. On O and later the service must call
        // startForeground soon after startForegroundService, which begin does before any other
        // work.
        fun startService(context: Context, sessionId: Int, situationName: String): Boolean {
            return try {
                val serviceIntent = Intent(context, ValvofenEmergencyService::class.java).apply {
                    putExtra(EXTRA_SESSION_ID, sessionId)
                    putExtra(EXTRA_SITUATION_NAME, situationName)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start emergency service: ${e.message}", e)
                false
            }
        }

        // Cleanup happens in onDestroy. A failing stop call is only logged.
        fun stopService(context: Context) {
            try {
                context.stopService(Intent(context, ValvofenEmergencyService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to stop emergency service: ${e.message}", e)
            }
        }

        fun triggerLocationSync(context: Context) =
            sendAction(context, ValvofenNotificationActionReceiver.ACTION_SYNC_LOCATION)

        fun triggerPhotoCapture(context: Context) =
            sendAction(context, ValvofenNotificationActionReceiver.ACTION_CAPTURE_PHOTO)

        // Only a running service is reached, so a trigger never starts a service without a session.
        private fun sendAction(context: Context, action: String) {
            // isRunning becomes true only after begin enters the foreground, and false again in
            // onDestroy. A trigger sent outside that window is ignored.
            if (!ValvofenEmergencyServiceState.isRunning.value) return
            try {
                // A plain startService is enough because the service is already running in the
                // foreground. The intent carries only an action, so onStartCommand routes it to
                // one of its first two branches.
                context.startService(Intent(context, ValvofenEmergencyService::class.java).setAction(action))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send $action: ${e.message}", e)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Created here so the channel exists before begin posts the foreground notification.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Lets LifecycleService dispatch its start event to lifecycleScope's lifecycle.
        super.onStartCommand(intent, flags, startId)
        // Any non-null intent without one of the two actions is treated as a session start. A null
        // intent is ignored.
        when (intent?.action) {
            // A manual request runs even while its stream is paused.
            ValvofenNotificationActionReceiver.ACTION_SYNC_LOCATION ->
                lifecycleScope.launch(Dispatchers.IO) { guarded("location") { syncLocation() } }
            ValvofenNotificationActionReceiver.ACTION_CAPTURE_PHOTO ->
                lifecycleScope.launch(Dispatchers.IO) { guarded("photo") { capturePhotos() } }
            else -> if (intent != null) {
                // A missing session id becomes 0 and a missing name becomes "Emergency".
                begin(
                    intent.getIntExtra(EXTRA_SESSION_ID, 0),
                    intent.getStringExtra(EXTRA_SITUATION_NAME) ?: "Emergency"
                )
            }
        }
        // The start intent is delivered again if the system kills the service.
        return START_REDELIVER_INTENT
    }

    /**
     * The order matters. sessionId and a fresh dispatch state come first. Then the service enters
     * the foreground. If that throws, stopSelf runs and the method returns before location
     * updates, the running flag or any loop is started.
     */
    private fun begin(sessionId: Int, situationName: String) {
        this.sessionId = sessionId
        ValvofenEmergencyServiceState.resetDispatchState()
        ValvofenEmergencyServiceState.updateSituationName(situationName)
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), foregroundServiceTypes())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enter the foreground: ${e.message}", e)
            stopSelf()
            return
        }
        // Runs only after the foreground step has succeeded.
        requestLocationUpdates()
        // Turns on the companion triggers. The widget is then redrawn with the running state.
        ValvofenEmergencyServiceState.updateIsRunning(true)
        ValvofenApplication.wasSOSActive = true
        ValvofenSosWidgetProvider.updateAll(this)

        val state = ValvofenEmergencyServiceState
        loops?.cancel()
        // One IO job with four concurrent children. Cancelling loops, or the lifecycleScope in
        // onDestroy, ends all of them.
        loops = lifecycleScope.launch(Dispatchers.IO) {
            launch {
                while (isActive) {
                    // The pause flag is read every cycle. A paused cycle still waits the full
                    // LOCATION_CYCLE_MS, so a resume takes effect within one cycle.
                    if (!state.isLocationDispatchPaused.value) guarded("location") { syncLocation() }
                    delay(SosDeliveryPolicy.LOCATION_CYCLE_MS)
                }
            }
            launch {
                while (isActive) {
                    // Same pattern for photos, with PHOTO_CYCLE_MS between cycles whether or not a
                    // capture ran.
                    if (!state.isPhotoDispatchPaused.value) guarded("photo") { capturePhotos() }
                    delay(SosDeliveryPolicy.PHOTO_CYCLE_MS)
                }
            }
            launch {
                while (isActive) {
                    // No separate delay is needed, because each recordAudioChunk call itself lasts
                    // AUDIO_CHUNK_MS. While paused, the loop sleeps one second per check, so it
                    // does not spin and resumes within a second.
                    if (state.isAudioDispatchPaused.value) delay(1_000) else guarded("audio") { recordAudioChunk() }
                }
            }
            // The first SMS goes out when SOS is triggered; this loop only repeats it.
            launch {
                while (isActive) {
                    // The interval is read before every wait, so a changed setting applies from
                    // the next wait. The delay comes first because the first SMS is not sent here.
                    delay(SosDeliveryPolicy.smsIntervalMillis(sessionManager.smsRepeatIntervalSeconds))
                    guarded("sms") { sendSmsAlerts() }
                }
            }
        }
    }

    /** A failed cycle is logged and the loop goes on. */
    private suspend fun guarded(stream: String, block: suspend () -> Unit) {
        // CancellationException is rethrown, so stopping the service ends the coroutine instead of
        // being logged as a failed cycle.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "SOS $stream cycle failed: ${e.message}", e)
        }
    }

    /**
     * Runs send inline on the caller's IO coroutine, records the outcome with its channel and
     * event type, and returns it so callers count only successes. An exception thrown by send
     * skips the record and reaches guarded.
     */
    private suspend fun deliver(channel: String, eventType: String, send: () -> Boolean): Boolean {
        val sent = send()
        repository.recordDeliveryEvent(sessionId, channel, if (sent) "SENT" else "FAILED", eventType)
        return sent
    }

    // ── Location ───────────────────────────────────────────────────────────

    private fun hasLocationPermission() =
        granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Each provider is requested separately, so a missing provider or a SecurityException only
     * logs a warning and the other provider still registers. A minimum distance of 0 makes updates
     * time-based only. Callbacks arrive on the main thread.
     */
    private fun requestLocationUpdates() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                manager.requestLocationUpdates(
                    provider, SosDeliveryPolicy.LOCATION_CYCLE_MS, 0f, locationListener, Looper.getMainLooper()
                )
            } catch (e: Exception) {
                Log.w(TAG, "No location updates from $provider: ${e.message}")
            }
        }
    }

    /**
     * Picks the newest of three candidates by time: last-known GPS, last-known network, and
     * latestFix. For example, with GPS at time 1000, network at 5000 and latestFix null, the
     * network location is used.
     */
    private suspend fun syncLocation() {
        val state = ValvofenEmergencyServiceState
        // Without permission, the status is set and the method returns before LocationManager is
        // touched.
        if (!hasLocationPermission()) {
            state.updateLocationStatus(LocationStatus.PERMISSION_DENIED, "Location permission is needed to share where you are")
            return
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val lastKnown = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).map { provider ->
            try { manager.getLastKnownLocation(provider) } catch (e: Exception) { null }
        }
        val fix = (lastKnown + latestFix).filterNotNull().maxByOrNull { it.time }
        // With no location at all, GPS_OFF is reported only when location is switched off.
        // Otherwise the method returns quietly and the next cycle tries again.
        if (fix == null) {
            if (!LocationManagerCompat.isLocationEnabled(manager)) {
                state.updateLocationStatus(LocationStatus.GPS_OFF, "Location is off — turn it on to share where you are")
            }
            return
        }
        // The state and the local log are updated before the Telegram settings are checked, so the
        // location is stored even when sending is not configured.
        state.updateCurrentLocation(fix)
        repository.insertLocationLog(
            LocationLog(sessionId = sessionId, latitude = fix.latitude, longitude = fix.longitude, timestamp = fix.time)
        )
        val token = sessionManager.telegramBotToken
        val chatId = sessionManager.telegramChatId
        // A blank token or chat id skips the send and writes no delivery record.
        if (token.isBlank() || chatId.isBlank()) return
        if (deliver("TELEGRAM", "LOCATION_PIN") {
                TelegramBotSender.sendLocationPin(token, chatId, fix.latitude, fix.longitude, fix.accuracy)
            }) {
            state.incrementLocationSentCount()
        }
    }

    // ── Photos ─────────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    private suspend fun capturePhotos() = cameraLock.withLock {
        // Lists every camera with its info. The loop below takes the first front-facing one, then
        // the first other one. A side with no camera is skipped.
        val cameras = (0 until Camera.getNumberOfCameras()).map { id ->
            id to Camera.CameraInfo().also { Camera.getCameraInfo(id, it) }
        }
        for (isFront in listOf(true, false)) {
            val (id, info) = cameras.firstOrNull {
                (it.second.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == isFront
            } ?: continue
            val side = if (isFront) "front" else "back"
            val file = evidenceFile(side, "jpg")
            // A failed capture skips state, evidence and sending for that side only. The back
            // camera is still tried after a failed front capture.
            if (!takePicture(id, info, file)) continue
            if (isFront) {
                ValvofenEmergencyServiceState.updateLatestFrontPhoto(file.absolutePath)
            } else {
                ValvofenEmergencyServiceState.updateLatestBackPhoto(file.absolutePath)
            }
            saveEvidence(file, "PHOTO", "SOS $side camera")
            // Reads the photo-specific token and chat id, not the ones used for location.
            val token = sessionManager.effectivePhotoBotToken
            val chatId = sessionManager.effectivePhotoChatId
            if (token.isBlank() || chatId.isBlank()) continue
            if (deliver("TELEGRAM", "PHOTO") {
                    TelegramBotSender.sendPhoto(token, chatId, file, "📸 SOS $side camera")
                }) {
                ValvofenEmergencyServiceState.incrementPhotosSentCount()
            }
        }
    }

    /** Returns false when the camera cannot be opened or gives no picture. */
    @Suppress("DEPRECATION")
    private suspend fun takePicture(cameraId: Int, info: Camera.CameraInfo, file: File): Boolean {
        // Declared outside try, so finally can release a camera that opened even when a later step
        // throws.
        var camera: Camera? = null
        return try {
            val opened = Camera.open(cameraId).also { camera = it }
            // Display rotation constants 0 to 3 times 90 give degrees, so ROTATION_90 (1) gives
            // 90. A null display counts as 0.
            val display = (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
            opened.parameters = opened.parameters.apply {
                setRotation(
                    CameraCaptureOrientation.rotationDegrees(
                        info.orientation,
                        (display?.rotation ?: 0) * 90,
                        info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    )
                )
            }
            // The old Camera API takes pictures only after startPreview. An off-screen
            // SurfaceTexture serves as the preview target.
            opened.setPreviewTexture(SurfaceTexture(0))
            opened.startPreview()
            // Suspends until the JPEG callback fires. A timeout after 10 s or null data returns
            // false without writing the file.
            val jpeg = withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<ByteArray?> { continuation ->
                    opened.takePicture(null, null) { data, _ -> continuation.resume(data) }
                }
            } ?: return false
            file.writeBytes(jpeg)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Camera $cameraId capture failed: ${e.message}")
            false
        } finally {
            camera?.release()
        }
    }

    // ── Audio ──────────────────────────────────────────────────────────────

    /** Records one chunk; a chunk that fails still takes AUDIO_CHUNK_MS, so the loop never spins. */
    private suspend fun recordAudioChunk() {
        // A new time-stamped file is used for every chunk.
        val file = evidenceFile("audio", "m4a")
        // If any setup step throws, recorder is null, but the method still waits AUDIO_CHUNK_MS
        // before returning.
        val recorder = try {
            @Suppress("DEPRECATION")
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Audio recording failed to start: ${e.message}")
            null
        }
        var recorded = false
        // The wait sits inside try/finally, so cancellation mid-chunk still stops and releases the
        // recorder. runCatching turns a failing stop into recorded = false.
        try {
            delay(SosDeliveryPolicy.AUDIO_CHUNK_MS)
        } finally {
            if (recorder != null) {
                recorded = runCatching { recorder.stop() }.isSuccess
                recorder.release()
            }
        }
        // Drops chunks that did not stop cleanly, or that left a missing or empty file: no
        // evidence row and no send. On cancellation, finally runs and the exception propagates, so
        // the partial chunk is not saved.
        if (!recorded || !file.exists() || file.length() == 0L) return
        saveEvidence(file, "AUDIO", "SOS audio chunk")
        val token = sessionManager.effectiveAudioBotToken
        val chatId = sessionManager.effectiveAudioChatId
        if (token.isBlank() || chatId.isBlank()) return
        if (deliver("TELEGRAM", "AUDIO") {
                TelegramBotSender.sendAudio(token, chatId, file, "🎙 SOS audio")
            }) {
            ValvofenEmergencyServiceState.incrementAudioSentCount()
        }
    }

    // ── SMS ────────────────────────────────────────────────────────────────

    private suspend fun sendSmsAlerts() {
        // Takes the first emission of the contacts flow as a snapshot. Only SMS-alert contacts
        // with a non-blank phone are kept. An empty list sends nothing and records nothing.
        val contacts = repository.allContacts.first().filter { it.isSmsAlert && it.phone.isNotBlank() }
        if (contacts.isEmpty()) return
        // Uses the location last stored by syncLocation. A stored 12.5, -3.25 gives the query
        // "?q=12.5,-3.25". Before any location arrives, the text says the location is still being
        // found.
        val fix = ValvofenEmergencyServiceState.currentLocation.value
        val text = if (fix != null) {
            "SOS! I need help. My location: https://maps.google.com/?q=${fix.latitude},${fix.longitude}"
        } else {
            "SOS! I need help. My location is still being found."
        }
        @Suppress("DEPRECATION")
        val smsManager = SmsManager.getDefault()
        // Each contact gets its own deliver call and record. Exceptions are caught inside, so one
        // failing number does not stop the rest. Without sent intents, true means only that the
        // call returned.
        for (contact in contacts) {
            deliver("SMS", "SMS_REPEAT") {
                try {
                    smsManager.sendTextMessage(contact.phone, null, text, null, null)
                    true
                } catch (e: Exception) {
                    Log.w(TAG, "SMS to contact #${contact.id} failed: ${e.message}")
                    false
                }
            }
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Files go to the app's private "evidence" folder, created if needed. Session 7, kind "front"
     * at 123456 ms gives "sos_7_front_123456.jpg".
     */
    private fun evidenceFile(kind: String, extension: String): File {
        val dir = File(filesDir, "evidence").apply { mkdirs() }
        return File(dir, "sos_${sessionId}_${kind}_${System.currentTimeMillis()}.$extension")
    }

    /**
     * The row's timestamp is taken at save time, not from the file name.
     */
    private suspend fun saveEvidence(file: File, type: String, note: String) {
        repository.insertEvidence(
            EvidenceLog(
                sessionId = sessionId,
                type = type,
                filePath = file.absolutePath,
                timestamp = System.currentTimeMillis(),
                noteContent = note
            )
        )
    }

    /** Only the types whose permission is granted, so the system does not refuse the start. */
    private fun foregroundServiceTypes(): Int {
        // Below Q, no type is passed. The location type exists from Q, camera and microphone from
        // R. For example, on R with location and microphone granted but not camera, the result is
        // LOCATION or MICROPHONE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        var types = 0
        if (hasLocationPermission()) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (granted(Manifest.permission.CAMERA)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            if (granted(Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        }
        return types
    }

    /**
     * Each action uses its own request code (401 to 403). FLAG_IMMUTABLE states the mutability
     * that newer Android versions require. FLAG_UPDATE_CURRENT updates an existing matching
     * PendingIntent.
     */
    private fun actionPending(action: String, requestCode: Int): PendingIntent {
        val intent = Intent(this, ValvofenNotificationActionReceiver::class.java).apply {
            this.action = action
        }
        return PendingIntent.getBroadcast(
            this, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * CLEAR_TOP with NEW_TASK brings an existing MainActivity forward. The title reads the
     * situation name that begin stored just before building this notification.
     */
    private fun buildNotification(): Notification {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Ongoing, so the user cannot swipe it away while SOS runs. The low priority matches the
        // low-importance channel on versions before O.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("SOS active: ${ValvofenEmergencyServiceState.situationName.value}")
            .setContentText("Sharing your location, photos and audio with your contacts.")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openPending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(0, "Stop SOS", actionPending(ValvofenNotificationActionReceiver.ACTION_STOP_SOS, 401))
            .addAction(0, "Send location", actionPending(ValvofenNotificationActionReceiver.ACTION_SYNC_LOCATION, 402))
            .addAction(0, "Photo", actionPending(ValvofenNotificationActionReceiver.ACTION_CAPTURE_PHOTO, 403))
            .build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Silent, so the notification does not give the SOS away.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "VALVOFEN SOS",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shown while an SOS is being shared."
                enableVibration(false)
                setSound(null, null)
                setShowBadge(false)
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }

    /**
     * Returns null, so clients cannot bind. super still runs for LifecycleService's lifecycle
     * dispatch.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    /**
     * Removes the listener so latestFix stops changing. Clearing isRunning makes later triggers
     * return early, and the widget is redrawn as stopped. This cleanup also runs after begin fails
     * to enter the foreground.
     */
    override fun onDestroy() {
        Log.i(TAG, "Emergency service destroyed")
        try {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to remove location updates: ${e.message}")
        }
        ValvofenEmergencyServiceState.updateIsRunning(false)
        ValvofenApplication.wasSOSActive = false
        ValvofenSosWidgetProvider.updateAll(this)
        // super.onDestroy cancels lifecycleScope, which ends every loop.
        super.onDestroy()
    }
}
