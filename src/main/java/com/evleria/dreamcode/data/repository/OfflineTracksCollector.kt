/*
 * Converts each emitted list of stored track entities into domain tracks and passes it on, taking
 * download state from the stored local path.
 */
package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.AudioTrackEntity
import com.evleria.dreamcode.domain.model.AudioTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted list one-to-one. isDownloaded is true exactly when localUri is non-null, so it
 * always agrees with localUri.
 */
internal class OfflineTracksCollector(
    private val collector: FlowCollector<List<AudioTrack>>
) : FlowCollector<List<AudioTrackEntity>> {
    /**
     * DownloadedTracksCollector always sets isDownloaded to true, but this one derives it, so a
     * row with a null localUri is reported as not downloaded. An empty list is passed on as an
     * empty list.
     */
    override suspend fun emit(value: List<AudioTrackEntity>) = collector.emit(
        value.map { entity ->
            AudioTrack(
                title = entity.title,
                url = entity.url,
                duration = entity.duration,
                order = entity.orderIndex,
                localUri = entity.localUri,
                isDownloaded = entity.localUri != null,
                productId = entity.productId,
                imageUrl = entity.imageUrl,
                mediaType = entity.mediaType,
                content = entity.content,
                locked = entity.locked
            )
        }
    )
}
