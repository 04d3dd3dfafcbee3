/*
 * Broadcast receiver that posts a reminder notification from the intent's title and body extras,
 * using default texts when either is missing. It registers the "botsync_reminders" channel, with
 * the same id, name and importance the messaging service uses for CHANNEL_REMINDERS. It then
 * attaches a tap action that opens the app's launch activity. Unlike the push path, it writes
 * nothing to the database.
 */
package com.welmevio.botsync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class BotSyncScheduledReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "BotSync Reminder"
        val body = intent.getStringExtra(EXTRA_BODY)
            ?: "A scheduled trade is due soon."
        showNotification(context, title, body)
    }

    private fun showNotification(context: Context, title: String, body: String) {
        createChannel(context)
        val launchIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?: Intent(context, MainActivity::class.java)
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        // A time-based request code keeps the PendingIntents of successive reminders apart.
        val pendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
            .build()
        val manager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        // The tray id is the current time modulo Int.MAX_VALUE, so each reminder adds a new entry;
        // for example, 2147483650 ms gives id 3. Two reminders in the same millisecond would share
        // an id, and the second would replace the first.
        manager.notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), notification)
    }

    private fun createChannel(context: Context) {
        // Below Android 8 channels do not exist, and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "BotSync Reminders",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.enableVibration(true)
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val ACTION_REMINDER = "com.welmevio.botsync.SCHEDULED_TRADE_REMINDER"
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val CHANNEL_ID = "botsync_reminders"
    }
}
