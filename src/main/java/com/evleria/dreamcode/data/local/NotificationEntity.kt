package com.evleria.dreamcode.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A push notification kept in the local inbox. receivedAt is in milliseconds; messageId is unique
 * when present, so a push delivered twice is stored once.
 */
@Entity(tableName = "notifications", indices = [Index(value = ["messageId"], unique = true)])
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val title: String,
    val body: String,
    val imageUrl: String?,
    val link: String?,
    val buttonText: String,
    val buttonsJson: String?,
    val receivedAt: Long,
    val isRead: Boolean,
    val messageId: String?
)
