/*
 * Declares a kotlinx.serialization-serializable singleton that holds no state.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object PodcastListRoute
