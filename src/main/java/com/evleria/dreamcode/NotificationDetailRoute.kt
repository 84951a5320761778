/*
 * Declares a kotlinx.serialization-serializable singleton with no fields or arguments.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object NotificationDetailRoute
