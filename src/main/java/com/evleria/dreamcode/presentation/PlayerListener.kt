/*
 * Copies the player's is-playing flag into a Compose state, so any composable reading it
 * recomposes when playback changes.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class PlayerListener(
    private val videoIsPlaying: MutableState<Boolean>
): Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        videoIsPlaying.value = isPlaying
    }

}
