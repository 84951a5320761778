/*
 * Holds fixed composable content for the podcast detail screen's icons and download button, each
 * built once inside a singleton object so every recomposition receives the same lambda instance.
 * Four icon slots are wrapped with composableLambdaInstance under distinct integer keys, while the
 * download button content is a plain RowScope lambda. None of the lambdas capture outer state, so
 * any caller can share them.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPodcastDetailScreen {

    /**
     * The false argument marks the lambda as untracked, which fits because it reads no outer
     * values. Each key passed here must stay unique among these entries.
     */
    internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
        -379099982,
        false,
        @Composable {
            // With no tint or modifier given, Material3 Icon falls back to LocalContentColor for
            // its color and to its default icon size.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "بازگشت",
            )
        },
    ) as @Composable () -> Unit

    internal val rewindIcon: @Composable () -> Unit = composableLambdaInstance(
        -2063456073,
        false,
        @Composable {
            // The contentDescription strings are the Persian labels that screen readers announce
            // for each button.
            Icon(
                Icons.Filled.Replay,
                contentDescription = "15 ثانیه قبل",
            )
        },
    ) as @Composable () -> Unit

    internal val forwardIcon: @Composable () -> Unit = composableLambdaInstance(
        23412576,
        false,
        @Composable {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = "15 ثانیه بعد",
            )
        },
    ) as @Composable () -> Unit

    internal val deleteDownloadIcon: @Composable () -> Unit = composableLambdaInstance(
        -594570742,
        false,
        @Composable {
            // Unlike the other icons, this one sets a fixed red tint, overriding the surrounding
            // content color.
            Icon(
                Icons.Filled.Delete,
                contentDescription = "حذف فایل دانلود شده",
                tint = Color.Red,
            )
        },
    ) as @Composable () -> Unit

    // Content of the download button (receives the button's RowScope). A plain lambda: a
    // ComposableLambda cast to a RowScope function type fails at run time (its arity reads as 2).
    internal val downloadButtonContent: @Composable RowScope.() -> Unit =
        {
            Icon(
                Icons.Outlined.FileDownload,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text("دانلود")
        }
}
