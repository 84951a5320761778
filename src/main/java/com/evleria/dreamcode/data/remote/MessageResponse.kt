package com.evleria.dreamcode.data.remote

/** The server's acknowledgement; callers never read it. */
data class MessageResponse(
    val message: String? = null
)
