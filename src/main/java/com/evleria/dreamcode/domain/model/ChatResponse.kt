/*
 * Holds a chat reply for kotlinx serialization: product, expiry values, active flag and messages.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only product is required; absent fields take the defaults below.
 */
@Serializable
data class ChatResponse(
    val product: ChatProduct,
    val remainingDays: Int = 0,
    val expireAt: Long = 0,
    val active: Boolean = true,
    val messages: List<ChatMessage> = emptyList()
)
