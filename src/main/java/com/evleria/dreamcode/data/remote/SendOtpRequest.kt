/*
 * Holds only the phone number, which Moshi writes under the key phone.
 */
package com.evleria.dreamcode.data.remote

data class SendOtpRequest(
    val phone: String
)
