/*
 * Serializable product record for chat; id and title are required, while featuredImage is
 * optional.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatProduct(
    val id: Int,
    val title: String,
    val featuredImage: String = ""
)
