/*
 * Result of creating an order; paymentRequired defaults to true when not given.
 */
package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

data class CheckoutResponse(
    @Json(name = "order_id") val orderId: Int,
    @Json(name = "redirect_url") val redirectUrl: String,
    @Json(name = "payment_required") val paymentRequired: Boolean = true
)
