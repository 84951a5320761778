/*
 * Converts each emitted list of stored product entities into domain products, keeping order and
 * size, before passing it downstream.
 */
package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.ProductEntity
import com.evleria.dreamcode.domain.model.Product
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineProductsCollector(
    private val collector: FlowCollector<List<Product>>
) : FlowCollector<List<ProductEntity>> {
    /**
     * Example for categoryIds: "3,x,7" gives [3, 7]; "3, 7" gives [3], because " 7" does not
     * parse; a null column stays null, while an empty string gives an empty list.
     */
    override suspend fun emit(value: List<ProductEntity>) = collector.emit(
        value.map { entity ->
            Product(
                id = entity.id,
                title = entity.title,
                featuredImage = entity.featuredImage,
                purchaseDate = entity.purchaseDate,
                status = entity.status,
                duration = entity.duration,
                lessonsCount = entity.lessonsCount,
                // Category ids are stored comma-separated; non-numeric parts are skipped.
                categoryIds = entity.categoryIds?.split(",")?.mapNotNull { it.toIntOrNull() }
            )
        }
    )
}
