/*
 * Declares a kotlinx.serialization-serializable singleton that carries no data.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object NewsListRoute
