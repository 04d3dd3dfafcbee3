package com.welmevio.botsync

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TradeReminderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun lastShown(): List<Any?> {
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        return listOf(shown.channelId, shown.extras.getString(Notification.EXTRA_TITLE), shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun scheduledReminderIsShownWhenItsAlarmFires() {
        val at = System.currentTimeMillis() + 60_000
        val reply = launchMainActivity().get().send("scheduleTradeReminder", mapOf("title" to "Close", "body" to "EURUSD", "triggerAtMillis" to at))
        assertEquals(1, reply.answers)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, at), listOf(alarm.getType(), alarm.getTriggerAtMs()))
        alarms.fireAlarm(alarm)
        assertEquals(listOf("botsync_reminders", "Close", "EURUSD"), lastShown())
    }

    @Test
    fun reminderWithoutExtrasShowsFixedText() {
        app.sendBroadcast(Intent(BotSyncScheduledReminderReceiver.ACTION_REMINDER).setPackage(app.packageName))
        assertEquals(listOf("botsync_reminders", "BotSync Reminder", "A scheduled trade is due soon."), lastShown())
    }
}
