/*
 * Carries a single chat message as its one field, content.
 */
package com.evleria.dreamcode.data.remote

data class ChatTextRequest(
    val content: String
)
