/*
 * Holds the in-app video player's composable lambdas: button content and a standalone icon for
 * opening in a browser, plus a close icon for leaving fullscreen. The icon is 18.dp beside text
 * and 20.dp when it stands alone.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsInAppVideoPlayer {
    // Stateless composable lambdas kept as shared singletons
    val openInBrowserButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("باز کردن در مرورگر")
    }
    val openInBrowserIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.OpenInNew,
            contentDescription = "باز کردن در مرورگر",
            modifier = Modifier.size(20.dp)
        )
    }
    /**
     * The tint is a fixed white rather than the theme's content color.
     */
    val exitFullscreenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "خروج از فول اسکرین",
            tint = Color.White
        )
    }
}
