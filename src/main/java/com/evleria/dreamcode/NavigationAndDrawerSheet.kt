/*
 * Provides Compose-level helpers for navigation, the lifecycle and the network. It also supplies a
 * fixed-width drawer sheet that passes all its inputs to DrawerSheetContent. The two
 * DisposableEffectScope helpers each register a listener and return the onDispose result that
 * removes it, so each must be the final expression of a DisposableEffect block.
 */
package com.evleria.dreamcode

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavHostController
import com.evleria.dreamcode.presentation.MainViewModel
import kotlinx.coroutines.CoroutineScope

fun navigateWithRestore(controller: NavHostController, route: Any) {
    controller.navigate(route) {
        // Popping to the start destination keeps the back stack short, and saveState keeps what
        // was popped. For example, Home→A→B then navigating to C gives Home→C, with the state of A
        // and B saved for a later restoreState.
        popUpTo(controller.graph.startDestinationId) {
            saveState = true
        }
        launchSingleTop = true
        restoreState = true
    }
}

private var MutableState<Boolean>.firstDrawerToggle: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.secondDrawerToggle: Boolean
    get() = value
    set(value) { this.value = value }

private var MutableState<Boolean>.thirdDrawerToggle: Boolean
    get() = value
    set(value) { this.value = value }

fun DisposableEffectScope.observeLifecycle(
    owner: LifecycleOwner,
    model: MainViewModel,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            model.run {
                fetchHomeData()
                fetchAppConfig()
                fetchProducts()
            }
        }
    }
    owner.lifecycle.addObserver(observer)
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

fun DisposableEffectScope.registerNetworkCallback(
    context: Context,
    model: MainViewModel,
): DisposableEffectResult {
    val callback = NetworkChangeCallback(model)
    // The safe cast gives null when the service is unavailable; both registration and
    // unregistration are then skipped by the ?. calls.
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    manager?.registerDefaultNetworkCallback(callback)
    return onDispose {
        manager?.unregisterNetworkCallback(callback)
    }
}

@Composable
fun audioShopDrawerSheet(
    currentRoute     : String?,
    scope            : CoroutineScope,
    drawerState      : DrawerState,
    onNavigate       : (Any) -> Unit,
    model            : MainViewModel,
    showTextSettings : MutableState<Boolean>,
    showUpdateDialog : MutableState<Boolean>,
) = ModalDrawerSheet(modifier = Modifier.width(280.dp), drawerContainerColor = Color.White) {
    DrawerSheetContent(
        currentRoute = currentRoute,
        scope = scope,
        drawerState = drawerState,
        onNavigate = onNavigate,
        viewModel = model,
        showTextSettingsFromDrawer = showTextSettings,
        showUpdateDialog = showUpdateDialog,
    )
}
