/*
 * Holds a notification's text, optional image and link, buttons and read state; omitted fields
 * default to unread with receivedAt zero.
 */
package com.evleria.dreamcode.domain.model

data class StoredNotification(
    val id: Long,
    val title: String,
    val body: String,
    val imageUrl: String? = null,
    val link: String? = null,
    val buttonText: String = "مشاهده",
    val buttons: List<NotificationButton> = emptyList(),
    val receivedAt: Long = 0L,
    val isRead: Boolean = false,
)
