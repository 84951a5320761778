package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

/**
 * Returns null for every item, so no item gets its own content type.
 */
internal object NewsItemContentTypeDefault : (News) -> Nothing? {
    override fun invoke(item: News): Nothing? = null
}
