/*
 * Serializable news record whose content is optional and defaults to null when omitted from input.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class News(
    val id: Int,
    val title: String,
    val excerpt: String,
    val content: String? = null,
    val imageUrl: String,
    val date: String
)
