/*
 * Renders one dropdown menu entry that collapses its menu and hands the given podcast to the
 * delete callback. Its text and icon come from shared composable singletons.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.evleria.dreamcode.domain.model.Podcast

internal class DeletePodcastMenuContent(
    private val onDeletePodcast: (Podcast) -> Unit,
    private val pod: Podcast,
    private val expanded: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") dropdownMenu: ColumnScope) {
        // Keyed on the callback and podcast, so the same lambda is reused across recompositions
        // until either changes.
        val onClick = remember(onDeletePodcast, pod) {
            {
                // The flag is cleared before the callback runs, so the menu closes on every click.
                expanded.value = false
                onDeletePodcast(pod)
            }
        }
        DropdownMenuItem(
            text = ComposableSingletonsDownloadsScreen.deletePodcastMenuText,
            onClick = onClick,
            leadingIcon = ComposableSingletonsDownloadsScreen.deletePodcastMenuIcon
        )
    }
}
