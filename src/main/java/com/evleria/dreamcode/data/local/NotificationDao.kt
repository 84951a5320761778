package com.evleria.dreamcode.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {

    /**
     * With IGNORE, a conflicting row is skipped and the returned id is -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNotification(notification: NotificationEntity): Long

    @Query("SELECT * FROM local_notifications ORDER BY sentAt DESC")
    fun getAllNotifications(): Flow<List<NotificationEntity>>

    /**
     * An unknown id updates nothing.
     */
    @Query("UPDATE local_notifications SET isRead = 1 WHERE id = :id")
    suspend fun markRead(id: Long)

    @Query("UPDATE local_notifications SET isRead = 1")
    suspend fun markAllRead()

    /**
     * Emits a new count whenever local_notifications changes.
     */
    @Query("SELECT COUNT(*) FROM local_notifications WHERE isRead = 0")
    fun getUnreadCount(): Flow<Int>

    /** Keep only the most recent 200 notifications. */
    @Query("DELETE FROM local_notifications WHERE id NOT IN (SELECT id FROM local_notifications ORDER BY sentAt DESC LIMIT 200)")
    suspend fun pruneOld()
}
