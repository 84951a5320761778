package com.evleria.dreamcode.domain.model

/**
 * مدل نمایش دوره در کارت‌ها
 */
data class CourseCard(
    val id: Int,
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val link: String
)
