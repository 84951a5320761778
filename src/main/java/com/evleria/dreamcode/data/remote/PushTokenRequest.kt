/*
 * Moshi reads and writes pushToken under the JSON key push_token, and the value may be null.
 */
package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

data class PushTokenRequest(
    @Json(name = "push_token") val pushToken: String?
)
