/*
 * Holds fixed composable lambdas for an update dialog's Persian button labels and a
 * downloaded-file notice. As object fields, each lambda is created once and the same instance is
 * reused. The RowScope receivers match the content slot of Material3 buttons. None of them share
 * state.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsUpdateDialog {
    /**
     * closeButtonText and boldCloseButtonText show the same label. This one uses a muted slate
     * color instead of bold weight.
     */
    val closeButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = "بستن",
                color = Color(0xFF64748B),
            )
        }

    val downloadUpdateButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "دانلود آپدیت", fontWeight = FontWeight.Bold)
        }

    val downloadedNotice: @Composable () -> Unit =
        @Composable {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription makes screen readers skip the icon, so only the text
                // beside it is announced.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF16A34A),
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) comes from the Row scope and gives the text all width left after the
                // 20dp icon and 8dp spacer, so centering applies within that remainder.
                Text(
                    text = "فایل آپدیت دانلود شد. برای نصب آماده است.",
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF16A34A),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

    val cancelButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "انصراف", fontWeight = FontWeight.Medium)
        }

    val installNowButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = "نصب همین\u200Cالان",
                fontWeight = FontWeight.Bold,
            )
        }

    val boldCloseButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(text = "بستن", fontWeight = FontWeight.Bold)
        }

    val laterButtonText: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Shares closeButtonText's muted color rather than a bold weight.
            Text(text = "بعداً", color = Color(0xFF64748B))
        }
}
