/*
 * Converts each emitted list of stored notification entities into domain notifications, decoding
 * each row's stored buttons JSON through the repository.
 */
package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.NotificationEntity
import com.evleria.dreamcode.domain.model.StoredNotification
import kotlinx.coroutines.flow.FlowCollector

internal class StoredNotificationsCollector(
    private val collector: FlowCollector<List<StoredNotification>>,
    private val repository: AudioShopRepository
) : FlowCollector<List<NotificationEntity>> {
    /**
     * Arguments are positional, so their order must match the StoredNotification constructor.
     * parseStoredButtons runs once for each row on every emission, even when a row has not
     * changed.
     */
    override suspend fun emit(value: List<NotificationEntity>) = collector.emit(
        value.map { entity ->
            StoredNotification(
                entity.id,
                entity.title,
                entity.body,
                entity.imageUrl,
                entity.link,
                entity.buttonText,
                repository.parseStoredButtons(entity.buttonsJson),
                entity.receivedAt,
                entity.isRead
            )
        }
    )
}
