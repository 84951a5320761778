/*
 * Loops until its coroutine is cancelled. Once per second, and only while playing, it copies the
 * controller's position and duration into state.
 */
package com.evleria.dreamcode.presentation

import kotlinx.coroutines.delay

suspend fun MainViewModel.pollPlaybackPosition() {
    var playingTicks = 0
    while (true) {
        delay(1000)
        val controller = mediaController
        if (controller != null && controller.isPlaying) {
            _currentPosition.value = controller.currentPosition
            _duration.value = controller.duration.coerceAtLeast(0L)
            // Only playing seconds are counted, so paused time does not bring the next save
            // closer.
            playingTicks++
            // Persist the playback state every fifth tick while playing
            if (playingTicks % 5 == 0) {
                savePlaybackState()
            }
        }
    }
}
