/*
 * Serializable banner record; a missing targetUrl defaults to null when decoded.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class Banner(
    val id: Int,
    val title: String,
    val imageUrl: String,
    val targetUrl: String? = null
)
