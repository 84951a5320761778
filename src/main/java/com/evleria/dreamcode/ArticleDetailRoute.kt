/*
 * Serializable destination key whose only argument is an article id.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable data class ArticleDetailRoute(val id: Int)
