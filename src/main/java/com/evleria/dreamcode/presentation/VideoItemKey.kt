/*
 * Adapts a per-item key function into a key lookup by index over a fixed list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Video

internal class VideoItemKey(
    val key: (Video) -> Any,
    val items: List<Video>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
