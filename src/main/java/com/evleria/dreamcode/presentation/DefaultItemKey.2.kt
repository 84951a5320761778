package com.evleria.dreamcode.presentation

/**
 * Returning null for every index leaves the lazy list to key items by position.
 */
object DefaultItemKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
