/*
 * Declares a serializable singleton object, so it encodes with no properties.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object NotificationsRoute
