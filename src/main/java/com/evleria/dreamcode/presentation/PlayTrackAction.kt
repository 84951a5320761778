/*
 * Binds one audio track to its play callback, giving a no-argument action for click handlers.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.AudioTrack

internal class PlayTrackAction(
    private val onPlayTrack: (AudioTrack) -> Unit,
    private val track: AudioTrack
) : () -> Unit {
    override fun invoke() = onPlayTrack(track)
}
