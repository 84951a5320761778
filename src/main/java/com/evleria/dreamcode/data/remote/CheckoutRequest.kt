/*
 * Checkout body; couponCode defaults to an empty string, so coupon_code is always serialized.
 */
package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

data class CheckoutRequest(
    @Json(name = "gateway_id") val gatewayId: String,
    @Json(name = "coupon_code") val couponCode: String = ""
)
