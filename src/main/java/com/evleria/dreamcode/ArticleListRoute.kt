/*
 * Serializable singleton key with no arguments, so every reference is the same instance.
 */
package com.evleria.dreamcode

import kotlinx.serialization.Serializable

@Serializable object ArticleListRoute
