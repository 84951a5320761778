/*
 * Turns a content-type function over News into a lookup by list index, applying it to the item at
 * that position.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

internal class NewsListContentTypeLambda(
    private val contentType: (News) -> Any?,
    private val items: List<News>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
