/*
 * Reply to marking a product chat read; only a status string is parsed.
 */
package com.evleria.dreamcode.data.remote

data class ChatReadResponse(
    val status: String
)
