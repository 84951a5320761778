package com.evleria.dreamcode.presentation

// Default content type for lazy items: always null
internal object NewsItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item shares one null content type.
     */
    override fun invoke(item: Any?) = null
}
