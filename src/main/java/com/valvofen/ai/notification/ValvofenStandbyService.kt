/*
 * Keeps an ongoing, low-priority foreground notification that shows emergency readiness and offers
 * SOS, fake-call or fix shortcuts, and runs only while the user is signed in, has finished
 * onboarding and has account access "ENABLED". Callers use start, which checks the session before
 * launching the service. onCreate posts the notification at once, then loops on a 30-second delay:
 * it stops the service if account access is lost or if ValvofenEmergencyServiceState reports the
 * emergency service running, and otherwise rebuilds the notification. onStartCommand repeats the
 * session and emergency checks on every start request.
 */
package com.valvofen.ai.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.valvofen.ai.MainActivity
import com.valvofen.ai.R
import com.valvofen.ai.ValvofenEmergencyServiceState
import com.valvofen.ai.data.access.AccountAccessGate
import com.valvofen.ai.data.preference.SessionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ValvofenStandbyService : LifecycleService() {

    /**
     * Lazy, so the gate is built on first use inside the loop rather than during construction.
     */
    private val accountAccessGate by lazy {
        AccountAccessGate(applicationContext)
    }

    companion object {
        const val CHANNEL_ID = "valvofen_standby_channel"
        const val NOTIFICATION_ID = 998
        private const val TAG = "ValvofenStandby"

        /**
         * Returns true only when the start request was issued; a failed session check or an
         * exception from the platform start call is logged and returns false.
         */
        fun start(context: Context): Boolean {
            val applicationContext = context.applicationContext
            val sessionManager = SessionManager(applicationContext)
            // All three must hold, and the access state must equal "ENABLED" exactly.
            if (
                !sessionManager.isLoggedIn ||
                !sessionManager.isOnboardingCompleted ||
                sessionManager.accountAccessState != "ENABLED"
            ) {
                Log.i(TAG, "Standby not started: sign-in and setup are required")
                return false
            }

            return try {
                val serviceIntent = Intent(context, ValvofenStandbyService::class.java)
                // On O and above, a service started with startForegroundService must call
                // startForeground soon after, which onCreate does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start standby service: ${e.message}", e)
                false
            }
        }

        /**
         * Exceptions are only logged, so stop never throws to the caller.
         */
        fun stop(context: Context) {
            try {
                val serviceIntent = Intent(context, ValvofenStandbyService::class.java)
                context.stopService(serviceIntent)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to stop standby service: ${e.message}", e)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // This runs before onStartCommand's checks, so the foreground requirement is met even when
        // the service then stops itself.
        startForeground(NOTIFICATION_ID, buildNotification())

        // Every 30 seconds, re-check whether standby should keep running and refresh the notification
        lifecycleScope.launch {
            while (isActive) {
                // The delay comes first, so the first recheck is 30 s after creation. It suspends
                // and can be cancelled, so the loop ends when lifecycleScope is cancelled on
                // destroy.
                delay(30_000)
                // Access is checked before the emergency state, so losing access stops the service
                // even while an emergency is running.
                if (!accountAccessGate.requireEnabled()) {
                    Log.i(TAG, "Standby stopping: account access is not enabled")
                    stopSelf()
                    break
                }

                if (ValvofenEmergencyServiceState.isRunning.value) {
                    Log.i(TAG, "Emergency service active — standby stopping itself")
                    stopSelf()
                    break
                }
                updateNotification()
            }
        }
    }

    /**
     * The super call keeps LifecycleService's lifecycle dispatch intact. START_STICKY asks the
     * system to recreate the service after it is killed; START_NOT_STICKY is returned on the paths
     * that stop it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Reads the session again on each start, because it may have changed since start() checked
        // it.
        val sessionManager = SessionManager(applicationContext)
        if (
            !sessionManager.isLoggedIn ||
            !sessionManager.isOnboardingCompleted ||
            sessionManager.accountAccessState != "ENABLED"
        ) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (ValvofenEmergencyServiceState.isRunning.value) {
            Log.i(TAG, "Emergency service already running — standby stopping")
            stopSelf()
            return START_NOT_STICKY
        }

        // Readiness may have changed since onCreate posted the first notification.
        updateNotification()
        return START_STICKY
    }

    /**
     * Failures are only logged, so the previously posted notification stays as it was.
     */
    private fun updateNotification() {
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            manager.notify(NOTIFICATION_ID, buildNotification())
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update notification: ${e.message}")
        }
    }

    private fun buildNotification(): Notification {
        // Readiness supplies the title and text and decides which action set is added below.
        val readiness = ValvofenReadinessChecker.check(this)

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent instead of
        // keeping stale ones.
        val openPending = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(readiness.notificationTitle)
            .setContentText(readiness.notificationText)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openPending)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // The three branches exclude each other and canStartSOS is tested first, so if it and
        // isSOSAlreadyActive are both true, only SOS and Fake call are shown. Request codes
        // 301–304 give each action its own PendingIntent.
        if (readiness.canStartSOS) {
            val sosIntent = Intent(this, ValvofenNotificationActionReceiver::class.java).apply {
                action = ValvofenNotificationActionReceiver.ACTION_START_SOS
            }
            val sosPending = PendingIntent.getBroadcast(
                this, 301, sosIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(0, "SOS", sosPending)

            val fakeCallIntent = Intent(this, ValvofenNotificationActionReceiver::class.java).apply {
                action = ValvofenNotificationActionReceiver.ACTION_FAKE_CALL
            }
            val fakeCallPending = PendingIntent.getBroadcast(
                this, 302, fakeCallIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(0, "Fake call", fakeCallPending)
        } else if (readiness.isSOSAlreadyActive) {
            val openAction = Intent(this, ValvofenNotificationActionReceiver::class.java).apply {
                action = ValvofenNotificationActionReceiver.ACTION_OPEN_APP
            }
            val openActionPending = PendingIntent.getBroadcast(
                this, 303, openAction,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(0, "Open", openActionPending)
        } else {
            // Fix sends the same ACTION_START_SOS broadcast as the SOS button, under its own
            // request code 304.
            val fixIntent = Intent(this, ValvofenNotificationActionReceiver::class.java).apply {
                action = ValvofenNotificationActionReceiver.ACTION_START_SOS
            }
            val fixPending = PendingIntent.getBroadcast(
                this, 304, fixIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(0, "Fix", fixPending)
        }

        return builder.build()
    }

    private fun createNotificationChannel() {
        // Channels exist only on O and above; on older versions the builder's PRIORITY_LOW applies
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "VALVOFEN standby",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Tap SOS for emergency tools."
                // Sound and vibration are off, so the ongoing notification and its 30-second
                // re-posts stay silent.
                enableVibration(false)
                setVibrationPattern(null)
                setSound(null, null)
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Binding is not supported; the super call is kept so LifecycleService still dispatches its
     * lifecycle event.
     */
    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        return null
    }

    override fun onDestroy() {
        Log.i(TAG, "Standby service destroyed")
        super.onDestroy()
    }
}
