/*
 * Serializable singleton with no fields, so kotlinx.serialization encodes it as an empty
 * structure.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object TextSettingsRoute
