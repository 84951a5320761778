/*
 * Turns a flow of stored product entity lists into domain product lists by collecting the source
 * through OfflineProductsCollector.
 */
package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.ProductEntity
import com.evleria.dreamcode.domain.model.Product
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OfflineProductsFlow(
    private val source: Flow<List<ProductEntity>>
) : Flow<List<Product>> {
    override suspend fun collect(collector: FlowCollector<List<Product>>) =
        source.collect(OfflineProductsCollector(collector))
}
