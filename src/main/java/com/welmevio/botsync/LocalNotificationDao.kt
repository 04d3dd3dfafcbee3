/*
 * Blocking queries over both tables. Room rejects such calls on the main thread by default, which
 * is why the messaging service runs them on its executor. Dismissing writes a dismissed record and
 * removes the row, and isDismissed then stops later pushes with that id from being stored again.
 */
package com.welmevio.botsync

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface LocalNotificationDao {
    @Query("SELECT * FROM local_notifications ORDER BY createdAt DESC")
    fun listAll(): List<LocalNotificationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(notification: LocalNotificationEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun dismissRecord(notification: DismissedNotificationEntity)

    @Query("DELETE FROM local_notifications WHERE id = :id")
    fun delete(id: String)

    @Query("DELETE FROM local_notifications")
    fun deleteAll()

    @Query("SELECT EXISTS(SELECT 1 FROM dismissed_notifications WHERE id = :id)")
    fun isDismissed(id: String): Boolean

    @Query("UPDATE local_notifications SET isRead = 1 WHERE id = :id")
    fun markRead(id: String)

    /**
     * Both writes commit together or not at all, so a dismissed id can never keep its row while
     * losing its record.
     */
    @Transaction
    fun dismiss(id: String) {
        dismissRecord(DismissedNotificationEntity(id = id, dismissedAt = System.currentTimeMillis()))
        delete(id)
    }
}
