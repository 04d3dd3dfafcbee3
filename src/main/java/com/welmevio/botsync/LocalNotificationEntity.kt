/*
 * Stored copy of a received push: the id is the primary key, createdAt is the local receive time
 * in epoch milliseconds, and systemNotificationId is the tray id it was posted under.
 */
package com.welmevio.botsync

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_notifications")
data class LocalNotificationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val body: String,
    val type: String,
    val senderRole: String,
    val createdAt: Long,
    val isRead: Boolean,
    val systemNotificationId: Int,
)
