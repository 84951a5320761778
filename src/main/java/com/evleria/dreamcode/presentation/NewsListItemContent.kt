/*
 * Draws one News row of a lazy list, chosen by index, as a NewsCard whose title and excerpt have
 * passed through HtmlUtils.cleanHtml.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evleria.dreamcode.domain.model.News
import com.evleria.dreamcode.util.HtmlUtils

internal class NewsListItemContent(
    private val items: List<News>,
    private val onNewsClick: (News) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val newsItem = items[index]
        val cleanedNewsItem = newsItem.copy(
            title = HtmlUtils.cleanHtml(newsItem.title),
            excerpt = HtmlUtils.cleanHtml(newsItem.excerpt)
        )
        // The card shows the cleaned copy, but the click hands onNewsClick the original item, with
        // its title and excerpt as they came.
        NewsCard(
            news = cleanedNewsItem,
            onClick = { onNewsClick(newsItem) }
        )
    }
}
