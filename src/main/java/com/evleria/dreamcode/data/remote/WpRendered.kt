/*
 * Wraps a JSON object whose rendered field carries the text.
 */
package com.evleria.dreamcode.data.remote

/**
 * WpPost uses it for title, content and excerpt.
 */
data class WpRendered(
    val rendered: String
)
