package com.evleria.dreamcode.data.remote

import com.squareup.moshi.Json

/** What ?_embed adds to a post: its featured media, each item holding a source_url. */
data class WpEmbedded(
    @Json(name = "wp:featuredmedia") val featuredMedia: List<Map<String, Any?>>? = null
)
