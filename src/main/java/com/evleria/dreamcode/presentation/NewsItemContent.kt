package com.evleria.dreamcode.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evleria.dreamcode.domain.model.News

internal class NewsItemContent(
    private val items: List<News>,
    private val onNewsClick: (News) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click handler holds the item read here, so it reports that item even if the index
        // later points elsewhere.
        NewsCard(item, onClick = NewsItemClick(onNewsClick, item))
    }
}
