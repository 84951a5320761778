/*
 * Refreshes the product list that fits the selected tab.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.State
import com.evleria.dreamcode.domain.model.Product
import com.evleria.dreamcode.presentation.MainViewModel

class ProductsTabRefresher(
    private val viewModel: MainViewModel,
    private val productsTab: State<Int>,
    private val allProducts: State<List<Product>>
) {
    suspend fun execute() {
        val tabValue = productsTab.value
        // Tab 1 always refetches products, while other tabs fetch the full list only when it is
        // still empty.
        if (tabValue == 1) {
            viewModel.fetchProducts()
        } else if (allProducts.value.isEmpty()) {
            viewModel.fetchAllProducts()
        }
    }
}
