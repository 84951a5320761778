/*
 * Serializable singleton with no state, so every reference is the same instance.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object VideoListRoute
