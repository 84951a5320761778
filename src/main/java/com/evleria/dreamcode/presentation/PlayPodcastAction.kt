/*
 * Binds one podcast to its play callback, giving a no-argument action for click handlers.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.Podcast

internal class PlayPodcastAction(
    private val onPlayPodcast: (Podcast) -> Unit,
    private val pod: Podcast
) : () -> Unit {
    override fun invoke() = onPlayPodcast(pod)
}
