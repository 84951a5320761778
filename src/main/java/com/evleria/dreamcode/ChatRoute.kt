/*
 * Serializable destination key whose only argument is a product id.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable data class ChatRoute(val productId: Int)
