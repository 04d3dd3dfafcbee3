/*
 * Room row that records a dismissed notification id and when it was dismissed, in epoch
 * milliseconds.
 */
package com.welmevio.botsync

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "dismissed_notifications")
data class DismissedNotificationEntity(
    @PrimaryKey val id: String,
    val dismissedAt: Long
)
