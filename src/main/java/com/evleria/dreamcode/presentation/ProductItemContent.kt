/*
 * Draws one product row of a lazy list from an index: it looks up the product and its favorite
 * status, then ties each row callback to that product.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evleria.dreamcode.domain.model.FavoriteItem
import com.evleria.dreamcode.domain.model.Product

class ProductItemContent(
    private val items: List<Product>,
    private val favorites: List<FavoriteItem>,
    private val onToggleFavorite: (Product) -> Unit,
    private val onProductDetails: (Product) -> Unit,
    private val onPlayProductClick: (Product) -> Unit,
    private val selectedTab: Int,
    private val onBuyCourse: (Product) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val product = items[index]
        // Favorite ids carry a product_ prefix, so product 5 matches only a favorite with id
        // product_5; each row scans the whole favorites list.
        val isFavorite = favorites.any { it.id == "product_${product.id}" }
        ProductListItem(
            product = product,
            isFavorite = isFavorite,
            onToggleFavorite = { onToggleFavorite(product) },
            onItemClick = { onProductDetails(product) },
            onPlayClick = {
                onPlayProductClick(product)
            },
            onBuyCourse = {onBuyCourse(product)},
            isShowPrice = selectedTab != 1
        )
    }
}
