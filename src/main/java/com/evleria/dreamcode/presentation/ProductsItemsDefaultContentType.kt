/*
 * Content-type function that returns null for every product, so all products share one type.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Product

object ProductsItemsDefaultContentType : (Product) -> Any? {
    override fun invoke(param: Product): Any? {
        return null
    }
}
