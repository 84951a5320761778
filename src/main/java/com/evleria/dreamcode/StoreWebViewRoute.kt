/*
 * Serializable value carrying a URL, an optional title defaulting to null, and a flag defaulting
 * to false.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class StoreWebViewRoute(
    val url: String,
    val title: String? = null,
    val keepConfiguredTitle: Boolean = false
)
