/*
 * Holds one podcast's data; Moshi fills description from the JSON key "content".
 */
package com.evleria.dreamcode.domain.model

import com.squareup.moshi.Json
import kotlinx.serialization.Serializable

@Serializable
data class Podcast(
    val id: Int,val title: String,
    val url: String,
    val imageUrl: String,
    val duration: String,
    @Json(name = "content")
    val description: String? = null,
    @Json(name = "mediaType")
    val mediaType: String? = null,
    val localUri: String? = null
)
