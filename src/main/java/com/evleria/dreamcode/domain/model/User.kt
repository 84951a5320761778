/*
 * Holds a user record that kotlinx.serialization can encode; phone is optional and defaults to
 * null.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String? = null,
)
