/*
 * Adapts a flow of downloaded-track entity lists into domain track lists by sending every emission
 * through DownloadedTracksCollector.
 */
package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.AudioTrackEntity
import com.evleria.dreamcode.domain.model.AudioTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadedTracksFlow(
    private val source: Flow<List<AudioTrackEntity>>
) : Flow<List<AudioTrack>> {
    /**
     * Each call collects the source again with a new collector.
     */
    override suspend fun collect(collector: FlowCollector<List<AudioTrack>>) =
        source.collect(DownloadedTracksCollector(collector))
}
