package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.AudioTrackEntity
import com.evleria.dreamcode.domain.model.AudioTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list one-to-one, keeping order and size. localUri is copied as stored, so it
 * may be null even though isDownloaded is true.
 */
internal class DownloadedTracksCollector(
    private val collector: FlowCollector<List<AudioTrack>>
) : FlowCollector<List<AudioTrackEntity>> {
    // Tracks from the downloads table are always reported as downloaded.
    override suspend fun emit(value: List<AudioTrackEntity>) = collector.emit(
        value.map { entity ->
            AudioTrack(
                title = entity.title,
                url = entity.url,
                duration = entity.duration,
                order = entity.orderIndex,
                localUri = entity.localUri,
                isDownloaded = true,
                productId = entity.productId,
                imageUrl = entity.imageUrl,
                mediaType = entity.mediaType,
                content = entity.content,
                locked = entity.locked
            )
        }
    )
}
