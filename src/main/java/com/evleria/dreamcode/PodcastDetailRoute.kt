/*
 * Declares a serializable value wrapping one Int id, with data-class equality.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class PodcastDetailRoute(val id: Int)
