/*
 * Compose effect cleanup that unregisters a connectivity network callback on disposal; with a null
 * manager, disposal does nothing.
 */
package com.evleria.dreamcode

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val manager: ConnectivityManager?,
    private val callback: ConnectivityManager.NetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        manager?.unregisterNetworkCallback(callback)
    }
}
