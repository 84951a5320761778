package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

/**
 * App configuration with the store button settings.
 */
@Serializable
data class AppConfig(
    val storeButtonEnabled: Boolean = false,
    val storeUrl: String? = null,
    val storeTitle: String? = null,
    val storeIconUrl: String? = null
)
