/*
 * Supplies the course detail screen with two prebuilt composable lambdas: a back arrow icon and
 * bold button text for buying the course.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

object ComposableSingletonsCourseDetailScreen {
    // Stateless composable lambdas kept as shared singletons
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "بازگشت"
        )
    }
    /**
     * The RowScope receiver lets this lambda fill a button's content slot, such as a Material3
     * Button.
     */
    val buyCourseButtonText: @Composable RowScope.() -> Unit = {
        Text("خرید دوره", fontWeight = FontWeight.Bold)
    }
}
