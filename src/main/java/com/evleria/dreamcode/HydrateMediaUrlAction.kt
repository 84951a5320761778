package com.evleria.dreamcode

import androidx.compose.runtime.MutableState
import com.evleria.dreamcode.domain.model.Podcast
import com.evleria.dreamcode.presentation.MainViewModel

class HydrateMediaUrlAction(
    private val baseMediaUrl: String,
    private val isDownloaded: Boolean,
    private val viewModel: MainViewModel,
    private val podcast: Podcast,
    private val hydratedUrl: MutableState<String?>
) {
    /**
     * If any condition fails, hydratedUrl keeps whatever value it already holds.
     */
    suspend operator fun invoke() {
        // Only resolve an embedded HLS stream when there is no direct or downloaded media
        if (baseMediaUrl.isBlank() && !isDownloaded && viewModel.hasIraniHlsEmbed(podcast.description)) {
            // The resolver is given the podcast description, not a media URL.
            hydratedUrl.value = viewModel.resolveIraniHlsVideoUrl(podcast.description)
        }
    }
}
