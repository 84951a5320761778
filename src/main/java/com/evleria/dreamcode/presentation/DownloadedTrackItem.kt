/*
 * Draws one row of a lazy list of downloaded tracks. The index picks an AudioTrack from the
 * captured list, and the whole card is clickable to play it. The delete callback is passed on to
 * downloadedTrackContent, which draws the card's body.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evleria.dreamcode.domain.model.AudioTrack

internal class DownloadedTrackItem(
    private val items: List<AudioTrack>,
    private val onPlayTrack: (AudioTrack) -> Unit,
    private val onDeleteTrack: (AudioTrack) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onPlayTrack, track) { PlayTrackAction(onPlayTrack, track) }),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color.White,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, Color(0xFFE2E8F0)),
        ) {
            downloadedTrackContent(onDeleteTrack, track)
        }
    }
}
