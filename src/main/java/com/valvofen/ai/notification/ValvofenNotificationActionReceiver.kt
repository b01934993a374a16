/*
 * Handles broadcasts from notification buttons and dispatches each of six action strings to its
 * own handler. Three handlers open MainActivity, either with a marker extra for SOS or fake call,
 * or with none. Two handlers forward to the emergency service only while
 * ValvofenEmergencyServiceState reports it running. Stopping SOS runs on a background coroutine,
 * which marks the active database session interrupted, stops the emergency service and restarts
 * standby 1.5 s later. Toasts go through the main looper because some handlers run on IO threads.
 */
package com.valvofen.ai.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.valvofen.ai.MainActivity
import com.valvofen.ai.ValvofenEmergencyService
import com.valvofen.ai.ValvofenEmergencyServiceState
import com.valvofen.ai.data.database.ValvofenDatabase
import com.valvofen.ai.data.preference.SessionManager
import com.valvofen.ai.data.repository.ValvofenRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ValvofenNotificationActionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NotifActionReceiver"

        const val ACTION_STOP_SOS = "com.valvofen.ai.notification.ACTION_STOP_SOS"
        const val ACTION_SYNC_LOCATION = "com.valvofen.ai.notification.ACTION_SYNC_LOCATION"
        const val ACTION_OPEN_APP = "com.valvofen.ai.notification.ACTION_OPEN_APP"
        const val ACTION_FAKE_CALL = "com.valvofen.ai.notification.ACTION_FAKE_CALL"
        const val ACTION_START_SOS = "com.valvofen.ai.notification.ACTION_START_SOS"
        const val ACTION_CAPTURE_PHOTO = "com.valvofen.ai.notification.ACTION_CAPTURE_PHOTO"
    }

    /**
     * IO dispatcher with a SupervisorJob, so a failed launch does not cancel other jobs started in
     * this scope.
     */
    private val receiverScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * A null or unrecognised action is only logged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Received action: ${intent.action}")

        when (intent.action) {
            ACTION_START_SOS -> handleStartSOS(context)
            ACTION_STOP_SOS -> handleStopSOS(context)
            ACTION_SYNC_LOCATION -> handleSyncLocation(context)
            ACTION_CAPTURE_PHOTO -> handleCapturePhoto(context)
            ACTION_FAKE_CALL -> handleFakeCall(context)
            ACTION_OPEN_APP -> handleOpenApp(context)
            else -> Log.w(TAG, "Unknown action: ${intent.action}")
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's non-activity
     * context, and CLEAR_TOP reuses an existing MainActivity.
     */
    private fun handleStartSOS(context: Context) {
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("TRIGGER_SOS_FROM_NOTIFICATION", true)
        }
        context.startActivity(launchIntent)
    }

    private fun handleStopSOS(context: Context) {
        // When SOS is already stopped, the handler still makes sure standby is running instead of
        // doing nothing.
        if (!ValvofenEmergencyServiceState.isRunning.value) {
            showToast(context, "SOS already stopped")
            ValvofenStandbyService.start(context)
            return
        }

        receiverScope.launch {
            try {
                // A fresh repository is built inside the coroutine, so database access stays off
                // the main thread.
                val db = ValvofenDatabase.getDatabase(context)
                val sessionManager = SessionManager(context)
                val repository = ValvofenRepository(db, sessionManager)

                val activeSession = repository.getActiveSessionOneShot()
                // With no active session the marking is skipped, but the emergency service is
                // still stopped.
                if (activeSession != null) {
                    repository.markSessionInterrupted(activeSession.id)
                    Log.i(TAG, "Marked DB session #${activeSession.id} interrupted")
                }

                ValvofenEmergencyService.stopService(context)
                // Standby starts 1500 ms after the stop request, posted to the main thread; the
                // coroutine itself finishes without waiting.
                Handler(Looper.getMainLooper()).postDelayed({
                    ValvofenStandbyService.start(context)
                }, 1500)
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping SOS: ${e.message}", e)
                // Best-effort stop and restore standby even on DB error
                ValvofenEmergencyService.stopService(context)
                // A toast is shown only on this error path; a successful stop shows none.
                showToast(context, "SOS stopped")
                Handler(Looper.getMainLooper()).postDelayed({
                    ValvofenStandbyService.start(context)
                }, 1500)
            }
        }
    }

    private fun handleFakeCall(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("OPEN_FAKE_CALL", true)
        }
        context.startActivity(intent)
    }

    /**
     * Location sync makes sense only during an active SOS, so the user is prompted to start one
     * first.
     */
    private fun handleSyncLocation(context: Context) {
        if (!ValvofenEmergencyServiceState.isRunning.value) {
            showToast(context, "Start SOS first")
            return
        }
        ValvofenEmergencyService.triggerLocationSync(context)
        showToast(context, "📍 Sending location...")
    }

    /**
     * Works the same as location sync: it needs a running emergency service and shows a toast
     * either way.
     */
    private fun handleCapturePhoto(context: Context) {
        if (!ValvofenEmergencyServiceState.isRunning.value) {
            showToast(context, "Start SOS first")
            return
        }
        ValvofenEmergencyService.triggerPhotoCapture(context)
        showToast(context, "📸 Capturing photo...")
    }

    private fun handleOpenApp(context: Context) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        context.startActivity(intent)
    }

    /**
     * Posting to the main looper lets this work from both the receiver thread and the IO
     * coroutine.
     */
    private fun showToast(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
