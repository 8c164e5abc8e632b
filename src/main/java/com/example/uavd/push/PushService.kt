/*
 * Turns incoming push data messages into high-priority local notifications, one slot per zone, and
 * re-syncs the backend subscription whenever the FCM token changes. onMessageReceived reads
 * zone_id, type, kind and area_name from the payload. It checks notification permission, makes
 * sure the channel exists, and posts a notification whose tap opens MainActivity carrying the zone
 * id. onNewToken starts PushSync.sync on a coroutine scope owned by the service.
 */
package com.example.uavd.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.uavd.MainActivity
import com.example.uavd.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Builds the local alert notification from the push data payload and re-syncs
 * the subscription whenever the FCM token changes.
 */
class PushService : FirebaseMessagingService() {

    /**
     * The SupervisorJob keeps the scope usable after a failed sync, so later token changes can
     * still launch new syncs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A message without zone_id is dropped, because the zone id keys both the notification tag
        // and the tap intent.
        val zoneId = data["zone_id"] ?: return
        val clear = data["type"] == "clear"

        // If notification permission is not granted, the message is discarded with no retry.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // createNotificationChannel does nothing for an existing channel id, so calling it on
        // every message is harmless.
        ensureChannel()
        val title = if (clear) getString(R.string.push_clear_title)
        else getString(kindLabelRes(data["kind"].orEmpty()))
        // Using the zone hash as request code gives each zone its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extra.
        val tap = PendingIntent.getActivity(
            this, zoneId.hashCode(),
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ALERT_ID, zoneId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.baseline_crisis_alert_24)
            .setContentTitle(title)
            .setContentText(data["area_name"].orEmpty())
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        getSystemService(NotificationManager::class.java)
            ?.notify(zoneId, 0, notification) // same id per zone → replaces the slot
    }

    override fun onNewToken(token: String) {
        scope.launch { PushSync.sync(applicationContext) }
    }

    private fun ensureChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        mgr?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    companion object {
        private const val CHANNEL_ID = "alerts"
        const val EXTRA_ALERT_ID = "alert_id"

        /**
         * A missing kind arrives as "" and, like any unknown value, falls through to the UAV alert
         * label.
         */
        fun kindLabelRes(kind: String): Int = when (kind) {
            "missile_danger" -> R.string.alert_kind_missile_danger
            "air_danger" -> R.string.alert_kind_air_danger
            "uav_danger" -> R.string.alert_kind_uav_danger
            "missile_alert" -> R.string.alert_kind_missile_alert
            "air_alert" -> R.string.alert_kind_air_alert
            else -> R.string.alert_kind_uav_alert
        }
    }
}
