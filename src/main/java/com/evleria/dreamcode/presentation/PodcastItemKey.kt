/*
 * Adapts a per-item key function into a key lookup by index over a fixed list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

internal class PodcastItemKey(
    val key: (Podcast) -> Any,
    val items: List<Podcast>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
