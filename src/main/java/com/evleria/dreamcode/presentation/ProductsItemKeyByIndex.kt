/*
 * Turns an index into the key string of the product at that position; out-of-range indexes throw.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Product

class ProductsItemKeyByIndex(
    private val key: (Product) -> String,
    private val items: List<Product>
)  : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
