package com.evleria.dreamcode.presentation

// Default per-item selector for lazy lists: no explicit value.
internal object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, whatever its value.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") p1: Any?): Nothing? = null
}
