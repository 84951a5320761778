/*
 * Renders one payment gateway from a fixed list as a clickable card row, picked by its index in a
 * lazy list. The row holds a 48dp icon, or a tinted tile when there is no icon URL, followed by a
 * right-aligned title and an optional description. A click passes the gateway and the current
 * coupon text to the callback. The card is disabled while loading.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.domain.model.PaymentGateway

/**
 * Coupon code is kept as a MutableState, so each click reads whatever text the state holds at that
 * moment rather than a value fixed at construction.
 */
class GatewayItemContent(
    private val items: List<PaymentGateway>,
    private val isLoading: Boolean,
    private val onGatewayClick: (PaymentGateway, String) -> Unit,
    private val couponCode: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index makes this list access throw
        // IndexOutOfBoundsException.
        val gateway = items[index]
        // Disabling the card while isLoading is true blocks repeated gateway clicks.
        // couponCode.value is read inside the lambda, so an edit made after composition still
        // reaches the callback.
        ElevatedCard(
            onClick = { onGatewayClick(gateway, couponCode.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
        ) {
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Placeholder tile when the gateway has no usable icon URL
                if (gateway.iconUrl.isNullOrBlank()) {
                    // The empty Surface fills the same 48dp slot as the icon, so rows with and
                    // without icons keep the text column aligned.
                    Surface(
                        modifier = Modifier.size(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {}
                } else {
                    // Coil loads the URL asynchronously, and the gateway title serves as the
                    // image's accessibility description.
                    AsyncImage(
                        model = gateway.iconUrl,
                        contentDescription = gateway.title,
                        modifier = Modifier.size(48.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

                Spacer(Modifier.size(14.dp))

                // The weight of 1f gives the text column all width left after the 48dp icon and
                // the 14dp spacer.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        text = gateway.title,
                        modifier = Modifier.fillMaxWidth(),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.
                        Right,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The 4dp gap appears only together with a non-blank description, so
                    // title-only rows have no trailing space.
                    if (!gateway.description.isNullOrBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = gateway.description,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Right,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
