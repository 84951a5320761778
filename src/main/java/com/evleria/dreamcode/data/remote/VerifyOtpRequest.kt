/*
 * Pairs a phone number with an otp string, and neither may be null.
 */
package com.evleria.dreamcode.data.remote

data class VerifyOtpRequest(
    val phone: String,
    val otp: String
)
