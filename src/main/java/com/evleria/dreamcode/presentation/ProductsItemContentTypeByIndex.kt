/*
 * Maps an index to the content type of the product at that position, using the given function;
 * out-of-range indexes throw.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Product

class ProductsItemContentTypeByIndex(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>
)  : (Int) -> Any?{
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
