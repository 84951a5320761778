package com.evleria.dreamcode.presentation

internal object VideoListDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so no item gets an explicit content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
