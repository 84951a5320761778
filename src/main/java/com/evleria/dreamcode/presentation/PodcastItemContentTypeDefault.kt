package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

/**
 * Returns null for every item, so no item gets its own content type.
 */
internal object PodcastItemContentTypeDefault : (Podcast) -> Nothing? {
    override fun invoke(item: Podcast): Nothing? = null
}
