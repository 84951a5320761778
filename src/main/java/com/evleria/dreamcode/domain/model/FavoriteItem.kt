/*
 * Serializable favorite entry holding a display title and image URL, plus string and integer
 * identifiers.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteItem(
    val id: String,
    val type: String,
    val title: String,
    val imageUrl: String,
    val itemId: Int
)
