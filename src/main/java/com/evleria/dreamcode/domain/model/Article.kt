package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

// ---------------------------------------------------------
// Article Data Class
// ---------------------------------------------------------
@Serializable
data class Article(
    val id: Int,
    val title: String,
    val excerpt: String,
    val content: String? = null, // Optional; defaults to null when absent
    val imageUrl: String,
    val date: String
)
