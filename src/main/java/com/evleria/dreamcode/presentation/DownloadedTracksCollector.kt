/*
 * Copies each emitted track list straight into the view model's downloaded-tracks state, replacing
 * the previous list.
 */
package com.evleria.dreamcode.presentation

import com.evleria.dreamcode.domain.model.AudioTrack
import kotlinx.coroutines.flow.FlowCollector

class DownloadedTracksCollector(private val viewModel: MainViewModel) : FlowCollector<List<AudioTrack>> {
    override suspend fun emit(value: List<AudioTrack>) {
        viewModel._downloadedTracks.value = value
    }
}
