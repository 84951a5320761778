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
internal object ComposableSingletonsPaymentGatewaysScreenKt {
    /**
     * Capped at one line, so a long title ends in an ellipsis instead of wrapping.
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
     * The auto-mirrored arrow flips under right-to-left layout, so it keeps pointing in the back
     * direction.
     */
    private val backIcon: @Composable () -> Unit =
        {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت")
        }

    /**
     * The RowScope receiver fits a Material3 button content slot, so these texts can be passed as
     * button content directly.
     */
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
     * A null contentDescription marks the icon decorative, so accessibility services skip it.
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

    private val paymentIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Payment,
                contentDescription = null,
                modifier = Modifier.padding(12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }

    /**
     * Each getter returns the same stored instance on every call, so a parameter fed from it stays
     * equal across recompositions.
     */
    fun `getLambda$_1026695177$app`(): @Composable () -> Unit = discountCodeLabel

    fun `getLambda$_1725104640$app`(): @Composable RowScope.() -> Unit = retryButtonText

    fun `getLambda$_1799841151$app`(): @Composable () -> Unit = paymentIcon

    fun `getLambda$_1986457463$app`(): @Composable RowScope.() -> Unit = freeEnrollButtonText

    fun `getLambda$1273961848$app`(): @Composable () -> Unit = discountCodeIcon

    fun `getLambda$1290597853$app`(): @Composable () -> Unit = titleText

    fun `getLambda$27372638$app`(): @Composable () -> Unit = backIcon

    fun `getLambda$627753601$app`(): @Composable RowScope.() -> Unit = refreshButtonText
}
