/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

internal class NewsItemContentType(
    val contentType: (News) -> Any?,
    val items: List<News>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
