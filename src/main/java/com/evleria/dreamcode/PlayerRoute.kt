/*
 * Declares a serializable value holding a single Int product id, compared structurally.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class PlayerRoute(val productId: Int)
