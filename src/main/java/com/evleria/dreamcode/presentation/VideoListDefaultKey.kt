package com.evleria.dreamcode.presentation

internal object VideoListDefaultKey : (Any?) -> Nothing? {
    /**
     * Returns null for every input, so no item gets an explicit key.
     */
    override fun invoke(index: Any?): Nothing? = null
}
