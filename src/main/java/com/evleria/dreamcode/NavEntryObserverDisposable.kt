/*
 * Compose effect cleanup that removes an observer from a navigation back-stack entry's lifecycle
 * on disposal, ending event delivery tied to that entry.
 */
package com.evleria.dreamcode

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.navigation.NavBackStackEntry

class NavEntryObserverDisposable(
    private val entry: NavBackStackEntry,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        entry.lifecycle.removeObserver(observer)
    }
}
