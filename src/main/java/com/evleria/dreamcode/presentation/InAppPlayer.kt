package com.evleria.dreamcode.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

enum class CurrentPlaybackState { READY, ENDED, ERROR }

/**
 * The player that rememberInAppPlayer builds (null without a video URL) and its state, which the
 * player's listener sets and compose reads.
 */
class InAppPlayer(val player: ExoPlayer?) {
    var playbackState by mutableStateOf(CurrentPlaybackState.READY)
}
