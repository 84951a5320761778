/*
 * Mirrors player events into the view model's state and shows playback errors as toasts.
 * Play/pause changes and item transitions both refresh position and duration from the view model's
 * controller and persist playback state. Transitions also store the new index and title, and save
 * the last-played index for that track's product.
 */
package com.evleria.dreamcode.presentation

import android.app.Application
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource

class MainPlayerListener(
    private val application: Application,
    private val viewModel: MainViewModel
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        
        // An HTTP 404 gets its own message. Other failures fall back to the error's message, or to
        // a fixed text when that message is null.
        val msg = if (error.cause is HttpDataSource.InvalidResponseCodeException) {
            val exception = error.cause as HttpDataSource.InvalidResponseCodeException
            if (exception.responseCode == 404) {
                "فایل صوتی یافت نشد (404) - لینک نامعتبر است"
            } else {
                error.message ?: "ارتباط با سرور برقرار نشد"
            }
        } else {
            error.message ?: "ارتباط با سرور برقرار نشد"
        }

        Toast.makeText(application, "خطا در پخش: $msg", Toast.LENGTH_LONG).show()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        viewModel._isPlaying.value = isPlaying
        viewModel.savePlaybackState()
        viewModel.mediaController?.let {
            viewModel._currentPosition.value = it.currentPosition
            // Media3 reports an unknown duration as a negative value, so it is clamped to zero.
            viewModel._duration.value = it.duration.coerceAtLeast(0L)
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        val controller = viewModel.mediaController
        // -1 stands for no controller, and the index check below then skips saving.
        val newIndex = controller?.currentMediaItemIndex ?: -1
        viewModel._currentTrackIndex.value = newIndex
        mediaItem?.mediaMetadata?.title?.let { viewModel._lastPlayedSubtitle.value = it.toString() }

        viewModel.mediaController?.let {
            viewModel._currentPosition.value = it.currentPosition
            viewModel._duration.value = it.duration.coerceAtLeast(0L)
        }
        viewModel.savePlaybackState()

        val tracks = viewModel._currentTracks.value
        // Skips saving when the index falls outside the current list. For example, index 3 with
        // only 2 tracks saves nothing.
        if (newIndex in tracks.indices) {
            viewModel.repository.saveLastPlayedTrackIndex(tracks[newIndex].productId, newIndex)
        }
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        viewModel._playbackSpeed.value = playbackParameters.speed
    }
}
