/*
 * Wraps onNewsClick and one News item as a no-argument handler that passes that item.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.News

internal class NewsItemClick(
    private val onNewsClick: (News) -> Unit,
    private val item: News
) : () -> Unit {
    override fun invoke() {
        onNewsClick(item)
    }
}
