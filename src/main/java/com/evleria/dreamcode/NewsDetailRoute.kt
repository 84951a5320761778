/*
 * Serializable navigation route to a news detail screen, carrying the item id as its only
 * argument.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class NewsDetailRoute(
    val id: Int,
)
