/*
 * Defines one product record: id, title, image, purchase date and status are required, and every
 * other field may be absent, defaulting to null.
 */
package com.evleria.dreamcode.domain.model

import com.squareup.moshi.Json
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: Int,
    val title: String,
    val featuredImage: String,
    val purchaseDate: String,
    val status: String,
    val duration: String? = null,
    val lessonsCount: Int? = null,
    val categoryIds: List<Int>? = null,
    val description: String? = null,
    val buyUrl: String? = null,
    val price: String? = null,
    @Json(name = "regularPrice") val regularPrice: String? = null,
    val currency: String? = null
)
