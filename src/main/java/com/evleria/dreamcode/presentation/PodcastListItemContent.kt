/*
 * Draws one Podcast row of a lazy list, chosen by index, as a PodcastListItem; only the title goes
 * through HtmlUtils.cleanHtml.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.util.HtmlUtils

internal class PodcastListItemContent(
    private val items: List<Podcast>,
    private val onPodcastClick: (Podcast) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val podcastItem = items[index]
        val cleanedPodcastItem = podcastItem.copy(
            title = HtmlUtils.cleanHtml(podcastItem.title)
        )
        // The row shows the cleaned copy, while the click hands onPodcastClick the original item
        // with its title unchanged.
        PodcastListItem(
            podcast = cleanedPodcastItem,
            onClick = { onPodcastClick(podcastItem) }
        )
    }
}
