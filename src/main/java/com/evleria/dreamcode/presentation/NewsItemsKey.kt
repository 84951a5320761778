/*
 * Maps a list index to the key of the News at that index.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

internal class NewsItemsKey(
    private val key: (News) -> Any,
    private val items: List<News>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
