/*
 * Adapts a per-item key function into a key lookup by index over a fixed list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

internal class NewsItemKey(
    val key: (News) -> Any,
    val items: List<News>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
