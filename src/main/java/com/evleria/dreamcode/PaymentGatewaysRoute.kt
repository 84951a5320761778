/*
 * Declares a serializable value carrying one Int product id; data-class equality compares it.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class PaymentGatewaysRoute(val productId: Int)
