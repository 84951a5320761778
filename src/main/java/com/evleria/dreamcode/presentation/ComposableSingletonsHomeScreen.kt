/*
 * Provides the home screen's reusable composable pieces: menu and notification icons, a bold
 * title, a see-more label and two spacers. Each lambda's receiver type decides which slot it can
 * fill.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsHomeScreen {
    // Stateless composable lambdas kept as shared singletons
    val menuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Menu, contentDescription = "منو")
    }
    val notificationsIcon: @Composable BoxScope.() -> Unit = {
        Icon(imageVector = Icons.Default.Notifications, contentDescription = "اعلان\u200cها")
    }
    val homeTitle: @Composable () -> Unit = {
        Text("خانه", fontWeight = FontWeight.Bold)
    }
    val seeMoreText: @Composable RowScope.() -> Unit = {
        Text(
            text = "مشاهده بیشتر",
            style = MaterialTheme.typography.labelLarge,
        )
    }
    /**
     * LazyItemScope receivers let both spacers go straight into item() of a lazy list, here
     * padding its start by 8.dp.
     */
    val topSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }
    /**
     * At 80.dp, ten times the top gap, this leaves extra room after the last item.
     */
    val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(80.dp))
    }
}
