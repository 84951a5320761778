/*
 * Draws one row of a lazy list of active downloads: the index picks an entry from the captured
 * list, and its DownloadInfo is drawn inside a white rounded card whose inner layout is left to
 * downloadEntryContent.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class ActiveDownloadItem(
    private val items: List<Map.Entry<*, DownloadInfo>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, since a lookup outside that range throws; only the
        // entry's value is read here, never its key.
        val entry = items[index]
        val info = entry.value
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            downloadEntryContent(info)
        }
    }
}
