/*
 * Reply to sending chat text or media; message stays null when the server omits it.
 */
package com.evleria.dreamcode.data.remote

import com.evleria.dreamcode.domain.model.ChatMessage

data class ChatStatusResponse(
    val status: String,
    val message: ChatMessage? = null
)
