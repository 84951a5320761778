/*
 * Top-level composable lambdas, each created once, so a screen can pass the same title, back-icon,
 * label and button content every time without building new lambdas.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Composable Singletons for VideoDetailScreen
internal val titleText: @Composable () -> Unit = {
    Text("جزئیات ویدیو", fontWeight = FontWeight.Bold)
}

/**
 * The auto-mirrored arrow flips direction under a right-to-left layout, and the content
 * description is what screen readers announce.
 */
internal val backIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
}

/**
 * Style and color come from MaterialTheme when it composes, and onSecondaryContainer expects the
 * caller to draw it over a secondaryContainer surface.
 */
internal val videoLabel: @Composable () -> Unit = {
    Text(
        text = "ویدیوی آموزشی",
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/**
 * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
 * there directly.
 */
internal val buttonLabel: @Composable RowScope.() -> Unit = {
    Text("خرید دوره", fontWeight = FontWeight.Bold)
}
