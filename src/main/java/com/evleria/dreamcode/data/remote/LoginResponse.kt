package com.evleria.dreamcode.data.remote

import com.evleria.dreamcode.domain.model.User

/** The answer of login and verify-otp: the Bearer token and the signed-in user. */
data class LoginResponse(
    val token: String,
    val user: User
)
