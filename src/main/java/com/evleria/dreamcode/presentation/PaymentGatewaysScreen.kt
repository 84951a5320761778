/*
 * Lays out checkout for one product as a single scrolling list: product header, price breakdown
 * card, coupon field, an optional error banner, then either a free-enrolment button or the gateway
 * list. The only local state is the coupon text. It feeds the apply button, the preview and retry
 * buttons, and each gateway's pay action; all of them trim it, and all except apply turn blank
 * input into null. Which pay path appears depends on checkoutPreview: a loaded total at or below
 * zero shows a button that calls onCreateCheckout. With no preview, or a positive total, the
 * gateways are listed, and each passes itself and the coupon to onPay. Loading flags disable or
 * replace individual controls rather than hiding the list.
 */
package com.evleria.dreamcode.presentation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evleria.dreamcode.data.remote.CheckoutPreviewResponse
import com.evleria.dreamcode.domain.model.PaymentGateway
import com.evleria.dreamcode.domain.model.Product

/**
 * The invoice of one product (from the checkout preview), a coupon field and the gateways to pay
 * with; a total of zero replaces the gateways with the free-enrolment button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentGatewaysScreen(
    product: Product,
    gateways: List<PaymentGateway>,
    isLoading: Boolean,
    error: String?,
    checkoutPreview: CheckoutPreviewResponse?,
    isCheckoutPreviewLoading: Boolean,
    couponError: String?,
    onBack: () -> Unit,
    onCreateCheckout: () -> Unit,
    onApplyCoupon: (String) -> Unit,
    onPay: (PaymentGateway, String?) -> Unit,
    onPreviewCheckout: (String?) -> Unit,
) {
    // The bar title, the icons and several fixed button contents are taken from this object's
    // getters instead of being built inline here.
    val singletons = ComposableSingletonsPaymentGatewaysScreen
    // remember keeps the typed coupon across recompositions only. It is not rememberSaveable, so a
    // configuration change clears it.
    val couponCode = remember { mutableStateOf("") }
    // Produces the argument the preview callbacks expect: "  OFF10 " becomes "OFF10", and a field
    // of only spaces becomes null.
    val couponOrNull = { couponCode.value.trim().ifBlank { null } }
    // onPay is wrapped so each gateway's code is trimmed and blank becomes null, the same rule
    // couponOrNull applies. Passing the couponCode state itself, rather than its current string,
    // gives each row access to whatever the field holds.
    val gatewayContent = GatewayItemContent(gateways, isLoading, { gateway, code -> onPay(gateway, code.trim().ifBlank { null }) }, couponCode)

    Scaffold(
        topBar = {
            TopAppBar(
                title = singletons.getTitleText(),
                navigationIcon = { IconButton(onClick = onBack, content = singletons.getBackIcon()) },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The progress bar sits above the list rather than inside it, so it stays visible
            // however far the list is scrolled.
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = Color(0xFF0A6B8D))
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Header row: the product's featured image cropped into a 64 dp rounded square,
                // followed by its title.
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(
                            model = product.featuredImage,
                            contentDescription = product.title,
                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(product.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    }
                }
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color(0xFFF0F9FF),
                        border = BorderStroke(1.dp, Color(0xFFBAE6FD)),
                    ) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Branch order matters. A loading preview wins even when an older
                            // preview exists, so the old breakdown is hidden while a new one
                            // loads. With no preview and nothing loading, the card offers a button
                            // that requests one using the current coupon.
                            when {
                                isCheckoutPreviewLoading -> CircularProgressIndicator(Modifier.size(24.dp), color = Color(0xFF0A6B8D))
                                checkoutPreview == null -> OutlinedButton(
                                    onClick = { onPreviewCheckout(couponOrNull()) },
                                    content = singletons.getRefreshButtonText(),
                                )
                                else -> {
                                    val currency = checkoutPreview.currency
                                    PriceRow("قیمت دوره", formatPrice(checkoutPreview.regularPrice, currency))
                                    // Discount rows appear only for positive amounts. For example,
                                    // a regular price of 500000, a product discount of 100000 and
                                    // a coupon discount of 0 give the price row, one discount row,
                                    // the divider and the total.
                                    if (checkoutPreview.productDiscount > 0) {
                                        PriceRow("تخفیف دوره", "− " + formatPrice(checkoutPreview.productDiscount, currency))
                                    }
                                    if (checkoutPreview.couponDiscount > 0) {
                                        PriceRow("تخفیف کد", "− " + formatPrice(checkoutPreview.couponDiscount, currency))
                                    }
                                    HorizontalDivider(color = Color(0xFFBAE6FD))
                                    // The payable amount is shown exactly as the preview sends it;
                                    // it is not recomputed from the rows above.
                                    PriceRow("مبلغ قابل پرداخت", formatPrice(checkoutPreview.total, currency), bold = true)
                                }
                            }
                        }
                    }
                }
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A non-null couponError turns the field red and shows the message beneath
                        // it. With a null error, supportingText is itself null, so no space is
                        // reserved.
                        OutlinedTextField(
                            value = couponCode.value,
                            onValueChange = { couponCode.value = it },
                            modifier = Modifier.weight(1f),
                            label = singletons.getDiscountCodeLabel(),
                            leadingIcon = singletons.getDiscountCodeIcon(),
                            isError = couponError != null,
                            supportingText = couponError?.let { { Text(it) } },
                            singleLine = true,
                            shape = RoundedCornerShape(14.dp),
                        )
                        Spacer(Modifier.width(8.dp))
                        // Apply sends the trimmed code rather than null; it cannot be blank here
                        // because the button is disabled for blank input. The button is also
                        // disabled while a preview is loading, so it cannot be tapped again until
                        // that load finishes.
                        Button(
                            onClick = { onApplyCoupon(couponCode.value.trim()) },
                            enabled = couponCode.value.isNotBlank() && !isCheckoutPreviewLoading,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0A6B8D)),
                        ) { Text("اعمال") }
                    }
                }
                // Whatever produced error, the banner's retry button only calls onPreviewCheckout
                // with the current coupon.
                if (error != null) {
                    item {
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = Color(0xFFFEF2F2),
                            border = BorderStroke(1.dp, Color(0xFFFECACA)),
                        ) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(error, modifier = Modifier.weight(1f), color = Color(0xFFDC2626))
                                OutlinedButton(
                                    onClick = { onPreviewCheckout(couponOrNull()) },
                                    content = singletons.getRetryButtonText(),
                                )
                            }
                        }
                    }
                }
                // The free path needs a loaded preview. A null preview, or a total of 0.01, falls
                // through to the gateway list. A total of exactly 0.0 or below shows the single
                // free-enrolment button, which is disabled while isLoading.
                if (checkoutPreview != null && checkoutPreview.total <= 0.0) {
                    item {
                        Button(
                            onClick = onCreateCheckout,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A)),
                            content = singletons.getFreeEnrollButtonText(),
                        )
                    }
                } else {
                    // The heading row's icon is invoked directly as a composable taken from the
                    // singletons object.
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            singletons.getPaymentIcon()()
                            Text("روش پرداخت را انتخاب کنید", fontWeight = FontWeight.Bold)
                        }
                    }
                    // One item per gateway, keyed by gateway id. Every item gets a null content
                    // type, so all gateway rows share one type. Each row is drawn by
                    // gatewayContent with this item scope and the row's index.
                    items(
                        count = gateways.size,
                        key = ItemKeyLookup({ it.id }, gateways),
                        contentType = ItemContentTypeLookup({ null }, gateways),
                    ) { index -> gatewayContent(this, index) }
                }
            }
        }
    }
}

/**
 * Label at the start and value at the end. bold switches both the value's weight and its color,
 * and only the payable total row sets it.
 */
@Composable
private fun PriceRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Color(0xFF475569))
        Text(value, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, color = if (bold) Color(0xFF0A6B8D) else Color(0xFF334155))
    }
}
