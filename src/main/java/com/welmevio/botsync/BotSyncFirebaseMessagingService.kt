/*
 * Handles incoming push messages. onMessageReceived resolves a title, body, channel and id from
 * the notification payload or the data map, with fixed fallbacks. It then queues a row write on
 * one background thread, adds the text to a capped JSON list in shared preferences, and posts a
 * tray notification. The queued write is not awaited, so the tray entry can appear before its row
 * exists. onNewToken only saves the latest token under "botsync_push". The companion's five
 * channel ids both check incoming channelId values and name the channels that createChannels
 * registers before each post.
 */
package com.welmevio.botsync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray

class BotSyncFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("botsync_push", Context.MODE_PRIVATE)
            .edit()
            .putString("fcmToken", token)
            .apply()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Each text takes the notification payload first, then the data map, then a fixed default,
        // so a data-only message still gets a title and body.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "BotSync"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "New BotSync notification"
        // Only the five known channel ids are accepted; a missing or unknown value such as "promo"
        // falls back to botsync_trades.
        val channelId = message.data["channelId"]
            ?.takeIf { it in listOf(CHANNEL_TRADES, CHANNEL_REMINDERS, CHANNEL_MENTOR, CHANNEL_ACCOUNT, CHANNEL_SYSTEM) }
            ?: CHANNEL_TRADES
        // The id falls back from the data "id" to the message id to a random UUID, skipping blank
        // strings, so it is never blank. Redeliveries that carry the same id share one row and one
        // tray entry.
        val notificationId = message.data["id"]?.takeIf { it.isNotBlank() }
            ?: message.messageId?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        // Non-negative id derived from the notification id for the system tray
        val systemNotificationId = notificationId.hashCode() and Int.MAX_VALUE
        // The shared single-thread executor applies writes from successive messages one at a time,
        // in the order they arrive.
        databaseExecutor.execute {
            val dao = BotSyncRoomDatabase.get(this@BotSyncFirebaseMessagingService).notifications()
            // Notifications the user already dismissed are not stored again
            if (!dao.isDismissed(notificationId)) {
                // REPLACE on the primary key means a repeated id overwrites the stored row,
                // resetting isRead to false and createdAt to now.
                dao.upsert(
                    LocalNotificationEntity(
                        id = notificationId,
                        title = title,
                        body = body,
                        type = message.data["type"] ?: "GENERAL",
                        senderRole = message.data["senderRole"]
                            ?: message.data["sender_role"]
                            ?: "system",
                        createdAt = System.currentTimeMillis(),
                        isRead = false,
                        systemNotificationId = systemNotificationId,
                    )
                )
            }
        }
        saveBackendNotification(title, body)
        showNotification(
            title = title,
            body = body,
            channelId = channelId,
            notificationId = notificationId,
            systemNotificationId = systemNotificationId,
        )
    }

    /**
     * Keeps a newest-first list of at most 30 strings: the new "title - body" entry goes first,
     * followed by older non-blank entries that differ from it. For example, stored ["A","B"] plus
     * a new "B" gives ["B","A"]. If the stored value is not valid JSON, the old entries are
     * dropped and only the new one is saved.
     */
    private fun saveBackendNotification(title: String, body: String) {
        val message = if (body.isNotBlank()) "$title - $body" else title
        if (message.isBlank()) return
        val prefs = getSharedPreferences("botsync_app", Context.MODE_PRIVATE)
        val current = prefs.getString("backendNotifications", "[]").orEmpty()
        val next = JSONArray()
        next.put(message)
        try {
            val existing = JSONArray(if (current.isNotBlank()) current else "[]")
            for (index in 0 until existing.length()) {
                val older = existing.optString(index).trim()
                // The limit of 30 counts the new entry, so at most 29 older entries survive and
                // the oldest fall off the end.
                if (older.isNotBlank() && older != message && next.length() < 30) next.put(older)
            }
        } catch (_: Exception) {
        }
        prefs.edit().putString("backendNotifications", next.toString()).apply()
    }

    private fun showNotification(
        title: String,
        body: String,
        channelId: String,
        notificationId: String,
        systemNotificationId: Int,
    ) {
        // Channels are registered before every post because a notification on Android 8+ needs its
        // channel to exist; re-creating an existing id leaves the user's channel settings
        // unchanged.
        createChannels()
        val launchIntent = packageManager
            .getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // The extra puts the id after a "notifications:" prefix, for example "notifications:abc",
        // for the launched activity to read.
        launchIntent.putExtra(
            "openScreen",
            if (notificationId.isBlank()) {
                "notifications"
            } else {
                "notifications:$notificationId"
            },
        )
        // The request code is the current time truncated to Int, so each post usually gets its own
        // PendingIntent; with FLAG_UPDATE_CURRENT, a matching code would overwrite the earlier
        // intent's extras.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .build()
        val manager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // Posting with an id that is already in the tray replaces that entry instead of adding a
        // second one.
        manager.notify(systemNotificationId, notification)
    }

    private fun createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        listOf(
            NotificationChannel(
                CHANNEL_TRADES,
                "BotSync Trades",
                NotificationManager.IMPORTANCE_HIGH,
            ),
            NotificationChannel(
                CHANNEL_REMINDERS,
                "BotSync Reminders",
                NotificationManager.IMPORTANCE_HIGH,
            ),
            NotificationChannel(
                CHANNEL_MENTOR,
                "BotSync Mentor",
                NotificationManager.IMPORTANCE_HIGH,
            ),
            NotificationChannel(
                CHANNEL_ACCOUNT,
                "BotSync Account",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
            NotificationChannel(
                CHANNEL_SYSTEM,
                "BotSync System",
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        ).forEach {
            it.enableVibration(true)
            manager.createNotificationChannel(it)
        }
    }

    companion object {
        const val CHANNEL_TRADES = "botsync_trades"
        const val CHANNEL_REMINDERS = "botsync_reminders"
        const val CHANNEL_MENTOR = "botsync_mentor"
        const val CHANNEL_ACCOUNT = "botsync_account"
        const val CHANNEL_SYSTEM = "botsync_system"

        // One background thread for all messages, kept for the process lifetime
        private val databaseExecutor = Executors.newSingleThreadExecutor()
    }
}
