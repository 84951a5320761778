package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.AudioTrack

/** Publishes the product's offline tracks and, when the current index is out of range,
 *  falls back to the last played track (or the first one) and rewinds the position. */
internal class OfflineTracksLoader(val viewModel: MainViewModel, private val productId: Int) {
  suspend operator fun invoke() {
    viewModel.repository.getOfflineTracks(productId).collect { list: List<AudioTrack> ->
      viewModel._currentTracks.value = list
      if (list.isNotEmpty()) {
        val outOfRange = viewModel._currentTrackIndex.value < 0
            || viewModel._currentTrackIndex.value >= list.size
        if (outOfRange) {
          val last = viewModel.repository.getLastPlayedTrackIndex(productId)
          viewModel._currentTrackIndex.value =
            if (last in list.indices) last else 0
          viewModel._currentPosition.value = 0L
        }
      }
    }
  }
}
