/*
 * Adapts a per-gateway key function into a lookup by list index; an out-of-range index throws.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.PaymentGateway

class ItemKeyLookup(
    private val key: (PaymentGateway) -> Any,
    private val items: List<PaymentGateway>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
