package com.welmevio.botsync

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = launchMainActivity()
    private val activity = controller.get()
    private val service = Robolectric.setupService(BotSyncFirebaseMessagingService::class.java)

    @Before
    fun clear() {
        activity.call("clearLocalNotifications")
    }

    /** Hands a message to the service as Firebase does; "gcm.n." keys make its notification payload. */
    private fun receive(vararg values: Pair<String, String>) =
        service.onMessageReceived(RemoteMessage(Bundle().apply { values.forEach { putString(it.first, it.second) } }))

    @Suppress("UNCHECKED_CAST")
    private fun listed() = activity.call("getLocalNotifications") as List<Map<String, Any?>>

    /** Polls the list until the background insert of the service has stored count rows. */
    private fun listedOnce(count: Int): List<Map<String, Any?>> {
        repeat(100) {
            listed().takeIf { it.size >= count }?.let { return it }
            Thread.sleep(20)
        }
        return listed()
    }

    private fun tray(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun latestTokenIsReadFromDart() {
        service.onNewToken("first")
        service.onNewToken("second")
        assertEquals("second", activity.call("getPushToken"))
    }

    @Test
    fun messageIsStoredShownAndKeptAsText() {
        receive("id" to "a1", "title" to "Trade", "body" to "EURUSD opened", "channelId" to "botsync_mentor")
        val row = listedOnce(1).single()
        assertEquals(listOf("a1", "Trade", "EURUSD opened", false), listOf(row["id"], row["title"], row["body"], row["isRead"]))
        val shown = tray().last()
        assertEquals("botsync_mentor", shown.channelId)
        assertEquals("Trade", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Trade - EURUSD opened", (activity.call("getBackendNotifications") as List<*>).first())
    }

    @Test
    fun listIsNewestFirst() {
        receive("id" to "old")
        listedOnce(1)
        Thread.sleep(5)
        receive("id" to "new")
        assertEquals(listOf("new", "old"), listedOnce(2).map { it["id"] })
    }

    @Test
    fun markReadDismissAndClear() {
        receive("id" to "r1")
        receive("id" to "r2")
        listedOnce(2)
        activity.call("markLocalNotificationRead", mapOf("id" to "r1"))
        assertEquals(true, listed().single { it["id"] == "r1" }["isRead"])
        activity.call("dismissLocalNotification", mapOf("id" to "r2"))
        receive("id" to "r2")
        receive("id" to "r3")
        listedOnce(2)
        Thread.sleep(100)
        assertEquals(listOf("r1", "r3"), listed().map { it["id"] }.sortedBy { it as String })
        activity.call("clearLocalNotifications")
        assertEquals(emptyList<Any>(), listed())
    }

    @Test
    fun trayTapOpensItsEntryOnce() {
        receive("id" to "t1")
        val tapped = shadowOf(tray().last().contentIntent).savedIntent
        controller.newIntent(tapped)
        assertEquals("notifications:t1", activity.call("getOpenScreen"))
        assertNull(activity.call("getOpenScreen"))
        val coldStart = Robolectric.buildActivity(MainActivity::class.java, tapped).setup().get()
        assertEquals("notifications:t1", coldStart.call("getOpenScreen"))
    }

    @Test
    fun titleBodyIdAndChannelFallBackInOrder() {
        receive("gcm.n.e" to "1", "gcm.n.title" to "N", "gcm.n.body" to "NB", "id" to "f1", "title" to "D", "body" to "DB")
        receive("id" to " ", "google.message_id" to "m-1")
        receive("title" to "no id")
        val rows = listedOnce(3).associateBy { it["title"] }
        assertEquals(listOf("f1", "NB"), listOf(rows["N"]!!["id"], rows["N"]!!["body"]))
        assertEquals(listOf("m-1", "New BotSync notification"), listOf(rows["BotSync"]!!["id"], rows["BotSync"]!!["body"]))
        assertTrue((rows["no id"]!!["id"] as String).matches(Regex("[0-9a-f-]{36}")))
        assertEquals("botsync_trades", tray().last().channelId)
    }

    @Test
    fun repeatedIdReplacesItsRowUnread() {
        receive("id" to "rp", "title" to "A")
        listedOnce(1)
        activity.call("markLocalNotificationRead", mapOf("id" to "rp"))
        receive("id" to "rp", "title" to "B")
        repeat(100) { if (listed().single()["title"] != "B") Thread.sleep(20) }
        assertEquals(listOf("B", false), listed().single().let { listOf(it["title"], it["isRead"]) })
    }

    @Test
    fun backendTextsKeepThirtyNewestWithoutRepeats() {
        val prefs = app.getSharedPreferences("botsync_app", Context.MODE_PRIVATE)
        prefs.edit().putString("backendNotifications", JSONArray(List(30) { "m$it - b" }).toString()).commit()
        receive("title" to "m3", "body" to "b")
        receive("title" to "new", "body" to "b")
        val texts = activity.call("getBackendNotifications") as List<*>
        assertEquals(listOf(30, "new - b", "m3 - b", "m0 - b", "m28 - b"), listOf(texts.size, texts[0], texts[1], texts[2], texts.last()))
        prefs.edit().putString("backendNotifications", "not json").commit()
        receive("title" to "x", "body" to "y")
        assertEquals(listOf("x - y"), activity.call("getBackendNotifications"))
    }

    @Test
    fun flutterMapHasBothKeyNamesAndAnIsoTime() {
        val map = LocalNotificationEntity("i", "T", "B", "GENERAL", "system", 0, false, 7).toFlutterMap()
        assertEquals(
            mapOf(
                "id" to "i", "notificationId" to "i", "title" to "T", "message" to "B", "body" to "B", "type" to "GENERAL",
                "senderRole" to "system", "createdAt" to "1970-01-01T00:00:00Z", "isRead" to false, "isLocal" to true,
            ),
            map,
        )
    }
}
