/*
 * Compose effect cleanup that detaches an event observer from its lifecycle owner when the effect
 * leaves composition, so the observer stops receiving lifecycle events.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleOwnerObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
