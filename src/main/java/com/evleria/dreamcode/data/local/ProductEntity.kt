package com.evleria.dreamcode.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A purchased product cached for offline use. categoryIds is stored comma-separated, and userId
 * is the account the row was fetched for.
 */
@Entity(tableName = "products")
data class ProductEntity(
    @PrimaryKey
    val id: Int,
    val title: String,
    val featuredImage: String,
    val purchaseDate: String,
    val status: String,
    val duration: String?,
    val lessonsCount: Int?,
    val categoryIds: String?,
    val userId: Int
)
