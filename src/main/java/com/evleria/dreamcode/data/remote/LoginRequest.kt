/*
 * Password login body; Moshi writes usernameOrEmail under its snake_case JSON key.
 */
package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

data class LoginRequest(
    @Json(name = "username_or_email") val usernameOrEmail: String,
    val password: String
)
