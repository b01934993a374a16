/*
 * Builds the widget's RemoteViews from two values read at build time: whether the emergency
 * service state reports running, and whether location, microphone and camera are granted. onUpdate
 * and updateAll both send the same views from buildViews. The content does not depend on the
 * widget ID. updateAll looks up every placed instance itself, so code that changes SOS state can
 * call it to refresh. Each button gets an immutable PendingIntent to MainActivity with its own
 * request code. Nothing is kept between calls, and every build reads the current state.
 */
package com.valvofen.ai

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat

/**
 * Home-screen SOS widget. Its buttons open MainActivity with the extra that ValvofenApp handles:
 * TRIGGER_SOS_FROM_WIDGET, PROMPT_PERMISSIONS_BEFORE_SOS (location, microphone or camera missing)
 * or STOP_SOS_FROM_WIDGET while SOS runs.
 */
class ValvofenSosWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // The system passes only the IDs it wants refreshed. Each of them gets the same views.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context))
    }

    companion object {
        /** Redraws every placed widget, e.g. after SOS starts or stops. */
        fun updateAll(context: Context) {
            // If no widget manager is available, nothing is redrawn and the call just returns.
            val manager = AppWidgetManager.getInstance(context) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(context, ValvofenSosWidgetProvider::class.java))
            // With no widget placed there is nothing to update, so the build is skipped.
            if (ids.isNotEmpty()) {
                manager.updateAppWidget(ids, buildViews(context))
            }
        }

        private fun buildViews(context: Context): RemoteViews {
            // The state is read once, here. A placed widget does not follow SOS changes by itself,
            // so it changes only when onUpdate or updateAll builds new views.
            val isSosActive = ValvofenEmergencyServiceState.isRunning.value
            val hasPermissions = hasSosPermissions(context)
            val views = RemoteViews(context.packageName, R.layout.widget_valvofen_sos)
            // RemoteViews calls the named setter on the container with the drawable ID, so the
            // background can change per state.
            views.setInt(
                R.id.widget_container,
                "setBackgroundResource",
                if (isSosActive) R.drawable.widget_background_active else R.drawable.widget_background_idle
            )
            if (isSosActive) {
                views.setTextViewText(R.id.widget_status_title, "SOS active")
                views.setTextViewText(R.id.widget_status_badge, "LIVE")
                views.setTextViewText(R.id.widget_status_desc, "Your contacts are being alerted. Stop SOS when you are safe.")
                // While active, the SOS button is hidden and the second button becomes Stop, with
                // request code 403.
                views.setViewVisibility(R.id.btn_widget_sos, View.GONE)
                views.setTextViewText(R.id.btn_widget_action, "Stop SOS")
                views.setOnClickPendingIntent(R.id.btn_widget_action, activityIntent(context, 403, "STOP_SOS_FROM_WIDGET"))
            } else {
                views.setTextViewText(R.id.widget_status_title, "VALVOFEN standby")
                // READY or SETUP depends only on the permission check, not on whether contacts are
                // set.
                views.setTextViewText(R.id.widget_status_badge, if (hasPermissions) "READY" else "SETUP")
                views.setTextViewText(
                    R.id.widget_status_desc,
                    if (hasPermissions) "SOS is off. Tap SOS to alert your emergency contacts."
                    else "SOS is off. Allow location, microphone and camera when you tap SOS."
                )
                // Both branches set the SOS button's visibility and both buttons' click targets,
                // so each build fully states them for either state.
                views.setViewVisibility(R.id.btn_widget_sos, View.VISIBLE)
                // With a permission missing, the same button sends PROMPT_PERMISSIONS_BEFORE_SOS
                // (402) instead of TRIGGER_SOS_FROM_WIDGET (401).
                views.setOnClickPendingIntent(
                    R.id.btn_widget_sos,
                    if (hasPermissions) activityIntent(context, 401, "TRIGGER_SOS_FROM_WIDGET")
                    else activityIntent(context, 402, "PROMPT_PERMISSIONS_BEFORE_SOS")
                )
                views.setTextViewText(R.id.btn_widget_action, "Open app")
                // A null extra gives a plain launch intent (404) that only opens the app.
                views.setOnClickPendingIntent(R.id.btn_widget_action, activityIntent(context, 404, null))
            }
            return views
        }

        // The same permissions MainActivity requires before it starts SOS.
        private fun hasSosPermissions(context: Context): Boolean {
            fun granted(permission: String) =
                ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
            // Either fine or coarse location is enough, but microphone and camera are both
            // required. For example, coarse location, microphone and camera gives true, while fine
            // location and microphone without camera gives false.
            return (granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)) &&
                granted(Manifest.permission.RECORD_AUDIO) &&
                granted(Manifest.permission.CAMERA)
        }

        // With an extra, CLEAR_TOP recreates a running MainActivity with this intent, so ValvofenApp
        // reads the extra; without one MainActivity opens with no extra, in the app's task when it runs.
        private fun activityIntent(context: Context, requestCode: Int, extra: String?): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed because the activity is started from outside any activity, by
                // the widget host.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (extra != null) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(extra, true)
                }
            }
            // PendingIntents that differ only in extras count as the same, so the distinct request
            // codes keep the four apart. FLAG_UPDATE_CURRENT then only refreshes the extras of the
            // one with the same code, and FLAG_IMMUTABLE stops the host from altering the intent.
            return PendingIntent.getActivity(
                context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }
}
