/*
 * Adapts a per-gateway content-type function into a lookup by list index, returning the type of
 * the gateway there.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.PaymentGateway

class ItemContentTypeLookup(
    private val contentType: (PaymentGateway) -> Any?,
    private val items: List<PaymentGateway>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
