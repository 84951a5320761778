/*
 * Declares a kotlinx.serialization-serializable singleton carrying no fields.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object ProfileRoute
