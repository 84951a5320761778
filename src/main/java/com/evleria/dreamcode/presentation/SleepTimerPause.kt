/*
 * Waits the given minutes, then pauses playback and resets the timer state to zero.
 */
package com.evleria.dreamcode.presentation

import kotlinx.coroutines.delay

suspend fun MainViewModel.pauseAfterSleepTimer(minutes: Int) {
    delay(minutes * 60 * 1000L)
    mediaController?.pause()
    _sleepTimerMinutes.value = 0
}
