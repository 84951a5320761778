/*
 * Holds one audio track's details; fields with defaults may be absent from serialized input.
 */
package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer; title, url, duration and order are required when
 * decoding.
 */
@Serializable
data class AudioTrack(
    val title: String,
    val url: String,
    val duration: String,
    val order: Int,

    val localUri: String? = null,
    val isDownloaded: Boolean = false,
    val productId: Int = 0,

    val imageUrl: String = "",
    val mediaType: String? = null,
    val content: String? = null,
    val locked: Boolean = false
)
