/*
 * Renders one dropdown menu entry that collapses its menu and hands the given audio track to the
 * delete callback. Its text and icon come from shared composable singletons.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evleria.dreamcode.domain.model.AudioTrack

internal class DeleteTrackMenuContent(
    private val onDeleteTrack: (AudioTrack) -> Unit,
    private val track: AudioTrack,
    private val expanded: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") dropdownMenu: ColumnScope) {
        // Keyed on the callback and track, so the same lambda is reused across recompositions
        // until either changes.
        val onClick = remember(onDeleteTrack, track) {
            {
                // The flag is cleared before the callback runs, so the menu closes on every click.
                expanded.value = false
                onDeleteTrack(track)
            }
        }
        DropdownMenuItem(
            text = ComposableSingletonsDownloadsScreen.deleteTrackMenuText,
            onClick = onClick,
            leadingIcon = ComposableSingletonsDownloadsScreen.deleteTrackMenuIcon
        )
    }
}
