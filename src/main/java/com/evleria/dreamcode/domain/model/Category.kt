/*
 * Serializable category record pairing an id and name with an integer count.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val id: Int,
    val name: String,
    val count: Int
)
