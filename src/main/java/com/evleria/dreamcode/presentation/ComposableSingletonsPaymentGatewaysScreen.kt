/*
 * Holds the payment gateway screen's fixed pieces of UI as composable lambdas that are created
 * once in a singleton object, so every getter call returns the same lambda instance rather than
 * building a new one on each recomposition. Each private field is reached only through a getter
 * that returns it unchanged. Five lambdas take no receiver; the three button texts have a RowScope
 * receiver, so they fit only where a RowScope content lambda is expected.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the payment gateways screen. */
internal object ComposableSingletonsPaymentGatewaysScreen {
    /**
     * A single line with ellipsis overflow makes a long title end in an ellipsis instead of
     * wrapping onto a second line.
     */
    private val titleText: @Composable () -> Unit = {
        Text(
            text = "انتخاب درگاه پرداخت",
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and the non-null content
     * description lets screen readers announce the icon.
     */
    private val backIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
        }

    private val retryButtonText: @Composable RowScope.() -> Unit = {
            Text(text = "تلاش دوباره")
        }

    private val refreshButtonText: @Composable RowScope.() -> Unit = {
            Text(text = "بروزرسانی")
        }

    private val discountCodeLabel: @Composable () -> Unit = {
        Text(text = "کد تخفیف")
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it.
     */
    private val discountCodeIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.Default.LocalOffer, contentDescription = null)
        }

    private val freeEnrollButtonText: @Composable RowScope.() -> Unit = {
            Text(
                text = "دریافت رایگان دوره",
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * 12dp padding on every side enlarges the icon's footprint by 24dp in each dimension. The tint
     * is read from MaterialTheme when the lambda composes, so it follows the current theme's
     * primary color.
     */
    private val paymentIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Payment,
                contentDescription = null,
                modifier = Modifier.padding(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    fun getDiscountCodeLabel(): @Composable () -> Unit = discountCodeLabel

    fun getRetryButtonText(): @Composable RowScope.() -> Unit = retryButtonText

    fun getPaymentIcon(): @Composable () -> Unit = paymentIcon

    fun getFreeEnrollButtonText(): @Composable RowScope.() -> Unit = freeEnrollButtonText

    fun getDiscountCodeIcon(): @Composable () -> Unit = discountCodeIcon

    fun getTitleText(): @Composable () -> Unit = titleText

    fun getBackIcon(): @Composable () -> Unit = backIcon

    fun getRefreshButtonText(): @Composable RowScope.() -> Unit = refreshButtonText
}
