package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

/**
 * Version info of an app release.
 */
@Serializable
data class AppVersionInfo(
    val versionCode: Int = 1,
    val versionName: String = "1.0",
    val apkUrl: String? = null,
    val message: String? = null,
    val required: Boolean = false
)
