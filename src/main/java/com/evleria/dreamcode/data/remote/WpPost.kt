/*
 * Moshi model of one post read from JSON; only title is required, while content, excerpt,
 * embedded, categories and acf may be null.
 */
package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

data class WpPost(
    val id: Int,
    val date: String,
    val title: WpRendered,
    val content: WpRendered?,
    val excerpt: WpRendered?,
    @Json(name = "_embedded") val embedded: WpEmbedded? = null,
    val categories: List<Int>? = null,
    val acf: Map<String, Any>? = null,
)
