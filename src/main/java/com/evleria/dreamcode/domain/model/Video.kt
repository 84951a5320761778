/*
 * Describes one video with its media links, optional pricing and an optional linked product, and
 * can be serialized with either kotlinx.serialization or Moshi.
 */
package com.evleria.dreamcode.domain.model

import com.squareup.moshi.Json
import kotlinx.serialization.Serializable

/**
 * The optional fields default to null, and Moshi reads description from the JSON key content.
 */
@Serializable
data class Video(
    val id: Int,
    val title: String,
    val url: String,
    val imageUrl: String,
    val duration: String,
    @Json(name = "content") val description: String? = null,
    @Json(name = "regularPrice") val regularPrice: String? = null,
    @Json(name = "salePrice") val salePrice: String? = null,
    val currency: String? = null,
    @Json(name = "associatedProduct") val associatedProduct: VideoProduct? = null,
    val localUri: String? = null
)
