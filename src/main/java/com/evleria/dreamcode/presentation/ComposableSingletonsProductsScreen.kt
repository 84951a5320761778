/*
 * Defines fixed Compose content for a products screen: two bold section headings, the contents of
 * a refresh button and a purchase button, a centered loading spinner, and two vertical spacers for
 * list items. Each lambda is stored once as a property of an object, so every caller gets the same
 * instance on each recomposition instead of a new one. The RowScope lambdas need a RowScope
 * receiver, such as a Material button's content slot. The LazyItemScope ones are meant to be items
 * of a lazy list. None takes parameters or reads state, so their output never changes.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// <<<--- Singleton برای Lambdaهای UI در صفحه محصولات --- >>>
internal object ComposableSingletonsProductsScreen {
    // <<<--- Lambda 1: هدر نمایش دوره‌های موجود --- >>>
    val availableCoursesText: @Composable () -> Unit = {
        Text(
            "دوره‌های موجود",
            fontWeight = FontWeight.Bold
        )
    }

    // <<<--- Lambda 2: هدر نمایش دوره‌های خریداری شده --- >>>
    val purchasedCoursesText: @Composable () -> Unit = {
        Text(
            "دوره‌های خریداری شده",
            fontWeight = FontWeight.Bold
        )
    }

    // <<<--- Lambda 3: محتوای دکمه رفرش --- >>>
    val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("بروزرسانی")
    }

    // <<<--- Lambda 4: آیتم نشانگر بارگذاری در لیست --- >>>
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // With no progress value passed, the indicator spins indefinitely. The box adds 16dp
            // of vertical padding above and below the 28dp spinner, so this list item is about
            // 60dp tall (28 + 16 × 2).
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                strokeWidth = 3.dp
            )
        }
    }

    // <<<--- Lambda 5: فاصله عمودی کوچک --- >>>
    val spacerSmall: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(8.dp))
    }

    // <<<--- Lambda 6: فاصله عمودی بزرگ --- >>>
    val spacerLarge: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(100.dp))
    }

    // <<<--- Lambda 7: محتوای دکمه خرید --- >>>
    val purchaseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "خرید دوره",
            fontWeight = FontWeight.Bold
        )
    }
}
