/*
 * Declares Room operations on notifications: insert, newest-first listing, marking as read, unread
 * counting and trimming old rows.
 */
package com.evleria.dreamcode.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NotificationDao {

    /**
     * Returns the new row id; Room returns -1 when a conflicting row is ignored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertNotification(notification: NotificationEntity): Long

    /**
     * Newest first by receivedAt; the flow emits again after each change to the table.
     */
    @Query("SELECT * FROM notifications ORDER BY receivedAt DESC")
    fun getAllNotifications(): Flow<List<NotificationEntity>>

    /**
     * An id with no matching row changes nothing.
     */
    @Query("UPDATE notifications SET isRead = 1 WHERE id = :id")
    suspend fun markRead(id: Long)

    @Query("UPDATE notifications SET isRead = 1")
    suspend fun markAllRead()

    /**
     * Emits a new count whenever notifications changes.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE isRead = 0")
    fun getUnreadCount(): Flow<Int>

    /** Keep only the most recent 200 notifications. */
    @Query("DELETE FROM notifications WHERE id NOT IN (SELECT id FROM notifications ORDER BY receivedAt DESC LIMIT 200)")
    suspend fun pruneOld()
}
