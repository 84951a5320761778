/*
 * Serializable route value whose only field is the Int productId.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetailRoute(val productId: Int)
