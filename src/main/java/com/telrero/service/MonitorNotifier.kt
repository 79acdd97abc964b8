package com.telrero.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.telrero.R
import com.telrero.data.DiagnosticsLogger

/**
 * The monitor's notifications: the ongoing status notification that keeps MonitorService in the
 * foreground, short banners (usage warnings, manual-flag answers) and the background location
 * warning.
 */
class MonitorNotifier(
    private val context: Context,
    private val logger: DiagnosticsLogger,
) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The status text last posted, so a cycle with the same text posts nothing.
    private var lastText: String? = null

    fun createChannel() {
        manager.createNotificationChannel(
            NotificationChannel(STATUS_CHANNEL_ID, "Monitoring", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                setSound(null, null)
            }
        )
        manager.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL_ID, "Warnings", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    fun build(text: String): Notification {
        lastText = text
        return NotificationCompat.Builder(context, STATUS_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(openApp())
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    fun update(text: String) {
        if (text == lastText) return
        post(MonitorService.NOTIFICATION_ID, build(text))
    }

    /** A heads-up notification that removes itself after [durationMs]. */
    fun banner(text: String, durationMs: Long = 4000L) {
        post(BANNER_ID, alert(text).setTimeoutAfter(durationMs).build())
    }

    fun removeBanner() {
        manager.cancel(BANNER_ID)
    }

    fun sendLocationPermissionNotification() {
        val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        post(LOCATION_ID, alert("Location presets need location access \"all the time\" to switch while the app is closed.")
            .setContentIntent(PendingIntent.getActivity(context, LOCATION_ID, settings, PendingIntent.FLAG_IMMUTABLE))
            .build())
    }

    private fun alert(text: String) = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
        .setContentTitle(context.getString(R.string.app_name))
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setSmallIcon(android.R.drawable.ic_lock_lock)
        .setContentIntent(openApp())
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)

    private fun openApp(): PendingIntent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }

    private fun post(id: Int, notification: Notification) {
        // Without the notification permission (API 33+) the post is refused; monitoring goes on.
        try {
            manager.notify(id, notification)
        } catch (e: SecurityException) {
            logger.log("NOTIFY refused id=$id ${e.message}")
        }
    }

    companion object {
        const val STATUS_CHANNEL_ID = "telrero_monitor"
        const val ALERT_CHANNEL_ID = "telrero_alerts"
        private const val BANNER_ID = 1003
        private const val LOCATION_ID = 1004
    }
}
