/*
 * Maps a list index to a content type by calling contentType on items[index]; out-of-range indexes
 * throw.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.FavoriteItem

internal class FavoritesItemsContentType(
    private val contentType: (item: FavoriteItem) -> Any?,
    private val items: List<FavoriteItem>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
