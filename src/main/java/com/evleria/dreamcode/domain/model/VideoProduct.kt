package com.evleria.dreamcode.domain.model

import kotlinx.serialization.Serializable

/** The course a video belongs to: the video's "buy the course" button opens it by id. */
@Serializable
data class VideoProduct(
    val id: Int = 0,
    val title: String? = null
)
