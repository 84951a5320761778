/*
 * Loads payment gateways and a checkout preview for the product named in the route.
 */
package com.evleria.dreamcode

import com.evleria.dreamcode.presentation.MainViewModel

class PaymentGatewaysLoader(
    private val viewModel: MainViewModel,
    private val route: PaymentGatewaysRoute
) {
    suspend fun execute() {
        viewModel.fetchPaymentGateways(route.productId)
        viewModel.previewCheckout(route.productId, "")
    }
}
