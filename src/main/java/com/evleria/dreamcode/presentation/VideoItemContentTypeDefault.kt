package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

/**
 * Returns null for every item, so no item gets its own content type.
 */
internal object VideoItemContentTypeDefault : (Video) -> Nothing? {
    override fun invoke(item: Video): Nothing? = null
}
