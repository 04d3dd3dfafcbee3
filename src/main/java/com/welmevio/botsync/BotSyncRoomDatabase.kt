/*
 * Room database that holds stored notifications and dismissed-id records, opened once per process
 * from the file "botsync-local.db".
 */
package com.welmevio.botsync

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        LocalNotificationEntity::class,
        DismissedNotificationEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class BotSyncRoomDatabase : RoomDatabase() {
    abstract fun notifications(): LocalNotificationDao

    companion object {
        @Volatile private var instance: BotSyncRoomDatabase? = null

        fun get(context: Context): BotSyncRoomDatabase {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the recheck inside synchronized stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    BotSyncRoomDatabase::class.java,
                    "botsync-local.db"
                ).build().also { instance = it }
            }
        }
    }
}
