/*
 * Notification content with optional image, link and buttons, stamped by default with the time
 * each instance is created.
 */
package com.evleria.dreamcode.domain.model

data class NotificationPayload(
    val title: String,
    val body: String,
    val imageUrl: String? = null,
    val link: String? = null,
    val buttonText: String = "مشاهده",
    val buttons: List<NotificationButton> = emptyList(),
    val receivedAt: Long = System.currentTimeMillis()
)
