/*
 * Turns a content-type function over Podcast into a lookup by list index, applying it to the item
 * at that position.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

internal class PodcastListContentTypeLambda(
    private val contentType: (Podcast) -> Any?,
    private val items: List<Podcast>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
