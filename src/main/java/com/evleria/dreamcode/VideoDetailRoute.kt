/*
 * Serializable value holding one Int id, its only field when encoded by kotlinx.serialization.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class VideoDetailRoute(val id: Int)
