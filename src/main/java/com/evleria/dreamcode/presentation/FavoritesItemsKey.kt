/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.FavoriteItem

internal class FavoritesItemsKey(
    private val key: (FavoriteItem) -> Any,
    private val items: List<FavoriteItem>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
