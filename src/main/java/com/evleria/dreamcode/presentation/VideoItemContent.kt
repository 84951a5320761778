/*
 * Draws the video at a list index as a card, and passes that video to the callback when the card
 * is clicked.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evleria.dreamcode.domain.model.Video

internal class VideoItemContent(
    private val items: List<Video>,
    private val onVideoClick: (Video) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The lambda holds the video read above, not the index.
        VideoCard(item, onClick = { onVideoClick(item) })
    }
}
