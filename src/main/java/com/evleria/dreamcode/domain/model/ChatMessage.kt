/*
 * Serializable chat message record; only id is required, and every other field takes its default
 * when the payload omits it.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: Long,
    val sender: String = "user",
    val type: String = "text",
    val content: String = "",
    val fileUrl: String = "",
    val isRead: Boolean = false,
    val date: String = ""
)
