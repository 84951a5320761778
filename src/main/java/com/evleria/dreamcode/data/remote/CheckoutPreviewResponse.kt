/*
 * Price breakdown from checkout preview; @Json maps each snake_case server key onto its camelCase
 * field.
 */
package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

data class CheckoutPreviewResponse(
    @Json(name = "regular_price") val regularPrice: Double,
    val subtotal: Double,
    val discount: Double,
    @Json(name = "product_discount") val productDiscount: Double,
    @Json(name = "coupon_discount") val couponDiscount: Double,
    val total: Double,
    val currency: String,
    @Json(name = "coupon_applied") val couponApplied: Boolean
)
