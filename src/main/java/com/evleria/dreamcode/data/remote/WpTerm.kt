/*
 * Holds one term's numeric id, name and taxonomy as plain strings from JSON.
 */
package com.evleria.dreamcode.data.remote

data class WpTerm(
    val id: Int,
    val name: String,
    val taxonomy: String
)
