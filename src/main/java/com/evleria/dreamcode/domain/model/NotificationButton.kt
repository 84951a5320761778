/*
 * Serializable button with label text and an optional link target.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class NotificationButton(
    val text: String,
    val link: String? = null
)
