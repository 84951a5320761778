/*
 * Turns a flow of stored notification entity lists into domain notification lists, passing the
 * repository along so the collector can parse each row's buttons.
 */
package com.evleria.dreamcode.data.repository

import com.evleria.dreamcode.data.local.NotificationEntity
import com.evleria.dreamcode.domain.model.StoredNotification
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StoredNotificationsFlow(
    private val source: Flow<List<NotificationEntity>>,
    private val repository: AudioShopRepository
) : Flow<List<StoredNotification>> {
    override suspend fun collect(collector: FlowCollector<List<StoredNotification>>) =
        source.collect(StoredNotificationsCollector(collector, repository))
}
