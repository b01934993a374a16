/*
 * Turns data-only push messages into local notifications, gated by the announcementsEnabled
 * setting in SessionManager. On a new push token the service re-subscribes to TOPIC. Each incoming
 * message is trimmed and length-capped, dropped if its title or body is empty, and then posted on
 * its own channel. Tapping opens an https link from the payload if it passes safeLinkIntent, or
 * MainActivity otherwise. The notification id and the PendingIntent request code come from the
 * same hash, so a repeated announcement replaces the earlier one.
 */
package com.valvofen.ai.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valvofen.ai.MainActivity
import com.valvofen.ai.R
import com.valvofen.ai.data.preference.SessionManager

class AnnouncementMessagingService : FirebaseMessagingService() {
    /**
     * The topic is re-subscribed only while announcements are enabled; nothing here unsubscribes
     * when the setting is off.
     */
    override fun onNewToken(token: String) {
        if (SessionManager(this).announcementsEnabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)
        }
    }

    /**
     * The setting is checked again on every message, so turning announcements off suppresses
     * display even if the topic subscription remains.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        if (!SessionManager(this).announcementsEnabled) return
        // A missing key becomes an empty string; a 130-character title keeps its first 120
        // characters after trimming.
        val title = message.data["announcement_title"]?.trim()?.take(MAX_TITLE_LENGTH).orEmpty()
        val body = message.data["announcement_body"]?.trim()?.take(MAX_BODY_LENGTH).orEmpty()
        // A message that lacks either field, or has only whitespace in it, shows nothing.
        if (title.isEmpty() || body.isEmpty()) return
        val id = message.data["announcement_id"]
        createChannel()
        // If the link is rejected, the tap falls back to MainActivity, reusing an existing
        // instance rather than stacking a new one.
        val openIntent = safeLinkIntent(message.data["target_url"])
            ?: Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        // The request code is the announcement_id hash, or the title hash if there is no id;
        // FLAG_UPDATE_CURRENT swaps in the newest intent for a matching code, and newer Android
        // versions require a mutability flag such as FLAG_IMMUTABLE.
        val pending = PendingIntent.getActivity(
            this,
            id?.hashCode() ?: title.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pending)
            .build()
        // Below API 33 no runtime permission exists; on 33 and later, the notification is dropped
        // silently unless POST_NOTIFICATIONS has been granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // The same id is used as the request code, so an announcement with a repeated id
            // replaces the visible notification instead of adding a second one.
            NotificationManagerCompat.from(this).notify(id?.hashCode() ?: title.hashCode(), notification)
        }
    }

    private fun safeLinkIntent(value: String?): Intent? {
        val uri = runCatching { Uri.parse(value?.trim()) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || !uri.userInfo.isNullOrBlank()) return null
        return Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    }

    /**
     * Called before every post; recreating a channel with an existing id does not reset it, so
     * repeated calls are harmless.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "VALVOFEN announcements",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "Optional app updates and notices." }
            )
        }
    }

    companion object {
        /**
         * Push messages must be sent to this exact topic name to reach subscribed devices.
         */
        const val TOPIC = "valvofen_announcements_v1"
        private const val CHANNEL_ID = "valvofen_announcements"
        private const val MAX_TITLE_LENGTH = 120
        private const val MAX_BODY_LENGTH = 500
    }
}
