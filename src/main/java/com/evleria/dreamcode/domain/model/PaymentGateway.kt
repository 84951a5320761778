/*
 * Serializable payment gateway entry with a required id and title and an optional description and
 * icon URL.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentGateway(
    val id: String,
    val title: String,
    val description: String? = null,
    val iconUrl: String? = null
)
