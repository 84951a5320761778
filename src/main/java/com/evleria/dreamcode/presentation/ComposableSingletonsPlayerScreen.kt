/*
 * Keeps the player screen's two icons as receiver-less composable lambdas that are stored once in
 * a singleton object and handed out through getters, so every call returns the same instance.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the player screen. */
internal object ComposableSingletonsPlayerScreen {
    /**
     * The 32dp size overrides the icon's default size, and the "Back" description is what screen
     * readers announce.
     */
    private val collapseIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = "Back",
                modifier = Modifier.size(32.dp),
            )
        }

    /**
     * The tint comes from the theme's onSurfaceVariant color when the icon composes, so it changes
     * with the active color scheme.
     */
    private val downloadIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "Download",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    fun getCollapseIcon(): @Composable () -> Unit = collapseIcon

    fun getDownloadIcon(): @Composable () -> Unit = downloadIcon
}
