/*
 * Releases the shared MediaPlayer when the effect is disposed.
 */
package com.evleria.dreamcode.presentation

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** منطق Disposable بازپخش */
class PlayerDisposable(private val playerRef: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        playerRef.value?.release()
        // Clearing the reference keeps later code from reusing the released player.
        playerRef.value = null
    }
}
