/*
 * Immutable consultation record whose only required fields are id and title; the rest have
 * defaults.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

/**
 * Missing fields take their defaults when kotlinx.serialization decodes it.
 */
@Serializable
data class Consultation(
    val id: Int,
    val title: String,
    val featuredImage: String = "",
    val totalDays: Int = 0,
    val expireAt: Long = 0,
    val remainingDays: Int = 0,
    val active: Boolean = true,
    val unreadCount: Int = 0,
)
