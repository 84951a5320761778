/*
 * Draws one Video row of a lazy list, chosen by index, as a VideoListItem.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evleria.dreamcode.domain.model.Video

internal class VideoListItemContent(
    private val items: List<Video>,
    private val onVideoClick: (Video) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val videoItem = items[index]
        // No HTML cleaning happens here, so the row and the click callback both get the same item
        // from items.
        VideoListItem(
            video = videoItem,
            onClick = { onVideoClick(videoItem) }
        )
    }
}
