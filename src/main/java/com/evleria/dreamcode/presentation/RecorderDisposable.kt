/*
 * Releases the shared MediaRecorder when the effect is disposed, without failing if release
 * throws.
 */
package com.evleria.dreamcode.presentation

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/** منطق Disposable ضبط صدا */
class RecorderDisposable(
    private val scope: DisposableEffectScope,
    private val recorderRef: MutableState<MediaRecorder?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from release, so the reference below is still
        // cleared.
        scope.runCatching { recorderRef.value?.release() }
        recorderRef.value = null
    }
}
