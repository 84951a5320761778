/*
 * Serializable route object with no fields; the drawer's favorites item navigates to it.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable
object FavoritesRoute
