/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

internal class PodcastItemContentType(
    val contentType: (Podcast) -> Any?,
    val items: List<Podcast>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
