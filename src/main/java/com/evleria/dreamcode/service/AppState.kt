/*
 * Process-wide holder for whether the app is in the foreground and for the latest in-app push,
 * which is exposed read-only as a StateFlow.
 */
package com.evleria.dreamcode.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppState {
    @Volatile
    var isForeground: Boolean = false

    data class InAppPush(
        val title: String,
        val body: String,
        val productId: Int?,
        val actionUrl: String?
    )

    private val _inAppPush = MutableStateFlow<InAppPush?>(null)
    val inAppPush: StateFlow<InAppPush?> = _inAppPush.asStateFlow()

    fun publishPush(push: InAppPush) {
        _inAppPush.value = push
    }

    /**
     * Resets the value to null so new collectors no longer receive a push that was already shown.
     */
    fun consumePush() {
        _inAppPush.value = null
    }
}
