/*
 * As a connectivity callback, this refetches products and app config through the view model when a
 * network becomes available or reports internet capability.
 */
package com.evleria.dreamcode

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import com.evleria.dreamcode.presentation.MainViewModel

class NetworkChangeCallback(private val viewModel: MainViewModel): ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        viewModel.fetchProducts()
        viewModel.fetchAppConfig()
    }
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // Other capability changes are ignored; one network can trigger both callbacks and so
        // fetch twice.
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            viewModel.fetchProducts()
            viewModel.fetchAppConfig()
        }
    }
}
